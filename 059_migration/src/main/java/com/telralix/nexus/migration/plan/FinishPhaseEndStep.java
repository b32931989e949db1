package com.telralix.nexus.migration.plan;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Step that marks the end of the FINISH phase, the last of a migration.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(FinishPhaseEndStep.TYPE_NAME)
@Scope("prototype")
public class FinishPhaseEndStep
    extends PhaseEndStep
{
  public static final String TYPE_NAME = "finish_phase.end";

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  protected void doRun() {
    progressLog.add("Migration finished");
  }
}
