/*
 * Abstract unit of work of a migration plan, used in this order: configure with a map, init, then
 * run once its dependencies report ready; abort may come at any time. Subclasses supply the type
 * and the do-hooks. run moves the state string from PENDING to RUNNING and then to COMPLETED,
 * FAILED or ABORTED, and records progress messages. It also binds the step to the thread through
 * StepContext, so the code it calls can log to this step.
 */
package com.telralix.nexus.migration.plan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.plan.Dependency;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A unit of work of a migration {@link Plan}; it runs in a phase once its dependencies are met.
 */
public abstract class Step
    extends ComponentSupport
{
  public enum Isolation
  {
    /**
     * May run beside other steps.
     */
    NONE,
    /**
     * Runs alone.
     */
    SINGLE
  }

  public static final String PENDING = "PENDING";

  public static final String RUNNING = "RUNNING";

  public static final String COMPLETED = "COMPLETED";

  public static final String FAILED = "FAILED";

  public static final String ABORTED = "ABORTED";

  /**
   * Random for each instance, so two steps of the same type stay distinct for Plan.getStep.
   */
  private final String id = UUID.randomUUID().toString();

  /**
   * Added by subclasses; RepositoryStepSupport adds a group's member dependencies from doInit, and
   * isReady checks them against the plan's steps.
   */
  protected final List<Dependency<Step>> dependencies = new ArrayList<>();

  protected final ProgressLog progressLog = new ProgressLog();

  protected Isolation isolation = Isolation.NONE;

  protected String name;

  protected String phase;

  private Map<String, Object> configuration = Map.of();

  /**
   * The volatile fields are written by the thread running the step and read by the plan's
   * scheduler and by status readers on other threads.
   */
  private volatile String state = PENDING;

  private volatile String status;

  private volatile float complete;

  private volatile boolean aborted;

  public abstract String getType();

  public String getId() {
    return id;
  }

  public String getName() {
    return name != null ? name : getType();
  }

  public String getPhase() {
    return phase;
  }

  public String getState() {
    return state;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(final String status) {
    this.status = status;
  }

  public float getComplete() {
    return complete;
  }

  public void setComplete(final float complete) {
    this.complete = complete;
  }

  public ProgressLog getProgressLog() {
    return progressLog;
  }

  public Map<String, Object> getConfiguration() {
    return configuration;
  }

  public Isolation getIsolation() {
    return isolation;
  }

  public boolean isAborted() {
    return aborted;
  }

  public boolean isFinished() {
    // PENDING and RUNNING count as not finished; the other three states are final.
    return COMPLETED.equals(state) || FAILED.equals(state) || ABORTED.equals(state);
  }

  public void configure(final Map<String, Object> config) {
    // The map is stored before the hook runs, so doConfigure implementations can also read it
    // through getConfiguration.
    this.configuration = checkNotNull(config);
    doConfigure(config);
  }

  public void init() {
    doInit();
  }

  /**
   * True when every other step that one of this step's dependencies names has completed.
   */
  public boolean isReady(final Collection<Step> steps) {
    // A dependency that no step satisfies does not block: a dependency on a repository whose
    // prepare step is not in the plan is met at once. A satisfying step that is FAILED or ABORTED
    // keeps this step waiting.
    for (Dependency<Step> dependency : dependencies) {
      for (Step other : steps) {
        if (other != this && dependency.satisfiedBy(other) && !COMPLETED.equals(other.getState())) {
          return false;
        }
      }
    }
    return true;
  }

  public void run() {
    state = RUNNING;
    // Binds this step to the running thread, so StepContext.getCurrent().log calls made from doRun
    // go into this step's progress log.
    StepContext.set(new StepContext(this));
    try {
      progressLog.add("Started");
      doRun();
      // A step that was aborted but whose doRun returned normally ends ABORTED; its completion is
      // not raised to 1.
      if (aborted) {
        state = ABORTED;
      }
      else {
        complete = 1.0f;
        state = COMPLETED;
        progressLog.add("Finished");
      }
    }
    catch (Exception e) {
      // Restores the interrupt flag that was cleared when InterruptedException was thrown, so code
      // further up the thread can still see it.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      // Once abort has been asked for, an exception is taken as a result of the abort and is not
      // logged as a failure.
      if (aborted) {
        state = ABORTED;
      }
      else {
        log.warn("Step {} failed", getName(), e);
        progressLog.add("Failed: %s", e.toString());
        state = FAILED;
      }
    }
    finally {
      // Cleared even on failure, so a pooled thread does not carry this step into its next task.
      StepContext.set(null);
    }
  }

  public void abort() {
    aborted = true;
    // A finished step only gets the flag. A running step stays RUNNING until run sees the flag and
    // sets ABORTED itself, while a pending one becomes ABORTED here.
    if (!isFinished()) {
      doAbort();
      if (!RUNNING.equals(state)) {
        state = ABORTED;
      }
    }
  }

  protected void doConfigure(final Map<String, Object> config) {
    // no configuration by default
  }

  protected void doInit() {
    // no dependencies by default
  }

  protected abstract void doRun() throws Exception;

  protected void doAbort() {
    // a running step watches isAborted()
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id=" + id + ", name=" + getName() + ", phase=" + phase + ", state=" + state
        + '}';
  }
}
