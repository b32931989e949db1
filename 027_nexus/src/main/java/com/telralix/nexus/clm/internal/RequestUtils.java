package com.telralix.nexus.clm.internal;

import java.util.concurrent.TimeUnit;

/**
 * Helpers for requests sent to IQ Server.
 */
public final class RequestUtils
{
  private RequestUtils() {
  }

  /**
   * Waits the seconds before a request is retried; an interrupt ends the wait early and is kept on the thread.
   */
  public static void pause(final int seconds) {
    try {
      TimeUnit.SECONDS.sleep(Math.max(0, seconds));
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
