/*
 * Prototype step that opens a phase; Plan holds back the phase's other steps until a step of this
 * type in that phase has completed.
 */
package com.telralix.nexus.migration.plan;

import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Step that marks the beginning of a phase.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(PhaseBeginStep.TYPE_NAME)
@Scope("prototype")
public class PhaseBeginStep
    extends PhaseStep
{
  public static final String TYPE_NAME = "phase.begin";

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  protected void doConfigure(final Map<String,Object> config) {
    super.doConfigure(config);
    // Runs after super.doConfigure, so the name uses the phase as it stands after configuration,
    // for example "Begin phase: SYNC".
    this.name = "Begin phase: " + phase;
  }
}
