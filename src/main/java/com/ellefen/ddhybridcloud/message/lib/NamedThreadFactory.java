/*
 * Numbers each new thread from an atomic counter, so concurrent calls still get distinct names.
 */
package com.ellefen.ddhybridcloud.message.lib;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory
{
  private final String prefix;
  private final AtomicInteger count = new AtomicInteger();

  public NamedThreadFactory(String prefix)
  {
    this.prefix = prefix;
  }

  @Override
  public Thread newThread(Runnable task)
  {
    // The counter starts at zero and incrementAndGet runs before use, so the first thread ends in
    // 1.
    return new Thread(task, prefix + "-" + count.incrementAndGet());
  }
}
