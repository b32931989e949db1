package com.telralix.nexus.migration.plan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The step running on the current thread; messages logged here go to that step's progress log.
 */
public class StepContext
{
  private static final Logger log = LoggerFactory.getLogger(StepContext.class);

  private static final ThreadLocal<StepContext> CURRENT = new ThreadLocal<>();

  private final Step step;

  StepContext(final Step step) {
    this.step = step;
  }

  /**
   * The context of the running step, or one without a step (messages only logged) off a plan's thread.
   */
  public static StepContext getCurrent() {
    StepContext context = CURRENT.get();
    return context != null ? context : new StepContext(null);
  }

  static void set(final StepContext context) {
    if (context == null) {
      CURRENT.remove();
    }
    else {
      CURRENT.set(context);
    }
  }

  public Step getStep() {
    return step;
  }

  public void log(final String format, final Object... args) {
    String message = args.length == 0 ? format : String.format(format, args);
    log.info("{}: {}", step != null ? step.getName() : "migration", message);
    if (step != null) {
      step.getProgressLog().add("%s", message);
    }
  }
}
