/*
 * Scheduled task that delegates to the synchronization service. Each run starts a synchronization
 * only when the service reports it is not active, and returns null as the run's result.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "nexus.firewall.onboarding.enabled", havingValue = "true", matchIfMissing = true)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallOnboardingSynchronizationTask
    extends TaskSupport
    implements Cancelable
{
  private final FirewallOnboardingSynchronizationService firewallOnboardingSynchronizationService;

  @Autowired
  public FirewallOnboardingSynchronizationTask(
      final FirewallOnboardingSynchronizationService firewallOnboardingSynchronizationService)
  {
    super(false);
    this.firewallOnboardingSynchronizationService = firewallOnboardingSynchronizationService;
  }

  /**
   * Fixed text reported as this task's message.
   */
  public String getMessage() {
    return "Firewall Onboarding Synchronization Task";
  }

  @Override
  protected Object execute() throws Exception {
    // When the service reports it is active, the run does nothing and completes normally.
    if (!firewallOnboardingSynchronizationService.isActive()) {
      firewallOnboardingSynchronizationService.doSynchronization();
    }

    return null;
  }
}
