/*
 * Immutable snapshot of a plan Step: the constructor copies six values from the step once, and
 * later changes to the step do not reach this object.
 */
package com.telralix.nexus.migration.ui;

import com.telralix.nexus.migration.plan.Step;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An execution step.
 */
@Deprecated
public class StepXO {
  private final String id;

  private final String name;

  private final String state;

  /**
   * Boxed Float, so a null completion from the step is kept as null rather than turned into zero.
   */
  private final Float complete;

  private final String status;

  private final String phase;

  public StepXO(final Step step) {
    // A null step fails here with this message, before any field is read.
    checkNotNull(step, "step cannot be null");
    this.id = step.getId();
    this.name = step.getName();
    this.state = step.getState();
    this.complete = step.getComplete();
    this.status = step.getStatus();
    this.phase = step.getPhase();
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getState() {
    return state;
  }

  public Float getComplete() {
    return complete;
  }

  public String getStatus() {
    return status;
  }

  public String getPhase() {
    return phase;
  }

  @Override
  public String toString() {
    // String fields are quoted but complete is not, and a null value prints as null.
    return "StepXO{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", state='" + state + '\'' +
        ", complete=" + complete +
        ", status='" + status + '\'' +
        ", phase='" + phase + '\'' +
        '}';
  }
}
