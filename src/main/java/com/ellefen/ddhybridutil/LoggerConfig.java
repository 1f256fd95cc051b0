package com.ellefen.ddhybridutil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;

/**
 * The log handlers chosen for a connection.
 */
public class LoggerConfig
{
  private final List<Handler> handlers = new ArrayList<Handler>();

  public void addHandler(Handler handler)
  {
    handlers.add(handler);
  }
}
