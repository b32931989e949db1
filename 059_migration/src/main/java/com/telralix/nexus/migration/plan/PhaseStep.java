/*
 * Shared base for the phase begin and end marker steps. A step reads its phase from the "phase"
 * config entry, runs with SINGLE isolation and does nothing when run. Through optional config it
 * can declare that it follows the begin or end marker of another phase. The static begin and end
 * factories build those dependencies and are public, so other steps can use them as well.
 */
package com.telralix.nexus.migration.plan;

import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.upgrade.plan.Dependency;

/**
 * Base for phase begin/end steps.
 */
public abstract class PhaseStep
    extends Step
{
  public PhaseStep() {
    // Set in the constructor so every subclass has it before configuration runs.
    this.isolation = Isolation.SINGLE;
  }

  @Override
  protected void doConfigure(final Map<String,Object> config) {
    // A missing entry leaves phase null; a non-String value fails the cast with
    // ClassCastException.
    this.phase = (String) config.get("phase");
  }

  @Override
  protected void doInit() {
    // "afterBegin" and "afterEnd" are independent and optional, e.g. afterEnd "SETUP" makes this
    // step depend on the end marker of SETUP; non-String values fail the cast.
    Optional.ofNullable(getConfiguration().get("afterBegin")).
        map(String.class::cast).
        ifPresent(afterBegin -> dependencies.add(begin(afterBegin)));
    Optional.ofNullable(getConfiguration().get("afterEnd")).
        map(String.class::cast).
        ifPresent(afterEnd -> dependencies.add(end(afterEnd)));
  }

  @Override
  protected void doRun() {
    // this step doesn't actually do anything, it is just a marker in the plan
  }

  /**
   * Satisfied only by a PhaseBeginStep whose phase equals the given name; toString gives a
   * readable label for the plan.
   */
  public static Dependency<Step> begin(final String phase) {
    return new Dependency<Step>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        if (other instanceof PhaseBeginStep) {
          if (other.getPhase().equals(phase)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public String toString() {
        return "BEGIN-PHASE(" + phase + ")";
      }
    };
  }

  /**
   * Same as begin, but only a PhaseEndStep of the named phase satisfies it.
   */
  public static Dependency<Step> end(final String phase) {
    return new Dependency<Step>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        if (other instanceof PhaseEndStep) {
          if (other.getPhase().equals(phase)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public String toString() {
        return "END-PHASE(" + phase + ")";
      }
    };
  }
}
