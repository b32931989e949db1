/*
 * Stand-in for the older host's goodies library: base of tasks; run calls doRun and hands any failure to
 * onFailure.
 */
package org.sonatype.sisu.goodies.thread;

import org.sonatype.sisu.goodies.common.ComponentSupport;

public abstract class RunnableSupport
    extends ComponentSupport
    implements Runnable
{
  @Override
  public void run() {
    try {
      doRun();
    }
    catch (Throwable e) {
      onFailure(e);
    }
  }

  protected abstract void doRun() throws Exception;

  protected void onFailure(final Throwable cause) {
    log.warn("Task failed", cause);
  }
}
