/*
 * Scheduled task whose whole run is a call to FirewallIgnorePatternsUpdater, returning no result.
 * The descriptor binds its type id to this class, and the task manager schedules and submits it.
 * Prototype scope gives each lookup a fresh instance.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallIgnorePatternsTask
    extends TaskSupport
{
  private final FirewallIgnorePatternsUpdater ignorePatternsUpdater;

  @Autowired
  public FirewallIgnorePatternsTask(final FirewallIgnorePatternsUpdater ignorePatternsUpdater) {
    this.ignorePatternsUpdater = checkNotNull(ignorePatternsUpdater);
  }

  @Override
  public Void execute() {
    // Any unchecked exception from the updater propagates to the scheduler as a failed run.
    ignorePatternsUpdater.run();
    return null;
  }

  @Override
  public String getMessage() {
    return "Updating Firewall ignore patterns from IQ Server";
  }
}
