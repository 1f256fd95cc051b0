package com.ellefen.ddhybridutil;

import java.util.logging.Handler;

/**
 * The log handlers chosen for a connection; nothing reads them, so none is kept.
 */
public class LoggerConfig
{
  /**
   * Any handler, null included, is accepted and dropped.
   */
  public void addHandler(Handler handler)
  {
  }
}
