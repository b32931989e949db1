/*
 * Stand-in for the older host's scheduler: base of the tasks; the scheduler sets the parameters
 * and calls the task.
 */
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNexusTask<T>
    implements Callable<T>
{
  private final Map<String, String> parameters = new HashMap<>();

  public Map<String, String> getParameters() {
    return parameters;
  }

  public String getParameter(final String key) {
    return parameters.get(key);
  }

  public void addParameter(final String key, final String value) {
    parameters.put(key, value);
  }

  /**
   * The id the scheduler gave the task, kept as its "id" parameter.
   */
  public String getId() {
    return parameters.get("id");
  }

  /**
   * Throws when the task was cancelled while running.
   */
  protected void checkInterruption() {
    org.sonatype.scheduling.TaskUtil.checkInterruption();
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

  /**
   * Whether users see the task in the list of scheduled tasks; internal tasks say no.
   */
  public boolean isExposed() {
    return true;
  }

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  protected Logger getLogger() {
    return logger;
  }
}
