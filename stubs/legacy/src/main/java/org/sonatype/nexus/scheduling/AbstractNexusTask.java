/*
 * Stand-in for the older host's scheduler: base of the tasks; the scheduler sets the parameters
 * and calls the task.
 */
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class AbstractNexusTask<T>
    implements Callable<T>
{
  private final Map<String, String> parameters = new HashMap<>();

  public Map<String, String> getParameters() {
    return parameters;
  }

  /**
   * What the task does, for the activity log.
   */
  protected abstract String getAction();

  protected abstract String getMessage();

  protected abstract T doRun() throws Exception;

  @Override
  public T call() throws Exception {
    return doRun();
  }
}
