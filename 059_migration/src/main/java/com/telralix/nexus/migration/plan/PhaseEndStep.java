/*
 * Marker step that closes a phase in the migration plan. It reuses PhaseStep's phase config and
 * optional afterBegin/afterEnd dependencies, adds one that any step whose phase equals this one's
 * satisfies, and fixes its name from the phase.
 */
package com.telralix.nexus.migration.plan;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;

import org.sonatype.nexus.upgrade.plan.Dependency;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Step that marks the end of a phase.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(PhaseEndStep.TYPE_NAME)
@Scope("prototype")
public class PhaseEndStep
    extends PhaseStep
{
  public static final String TYPE_NAME = "phase.end";

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  protected void doConfigure(final Map<String,Object> config) {
    // The parent sets phase first, so the name can use it, e.g. phase "FINISH" gives "End phase:
    // FINISH".
    super.doConfigure(config);
    // force a consistent name
    this.name = "End phase: " + phase;
  }

  @Override
  protected void doInit() {
    dependencies.add(new Dependency<Step>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        // The phase match ignores the step's type, so begin markers and this step itself also
        // satisfy it.
        return other.getPhase().equals(phase);
      }

      @Override
      public String toString() {
        return "STEPS-IN-PHASE(" + phase + ")";
      }
    });
    // Called after adding the phase dependency, so the parent's afterBegin/afterEnd dependencies
    // follow it in the list.
    super.doInit();
  }
}
