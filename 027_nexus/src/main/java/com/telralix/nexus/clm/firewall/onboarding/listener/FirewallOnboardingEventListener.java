/*
 * Keeps firewall onboarding in step with capability and repository events. When a ClmCapability is
 * activated or updated, the listener expires the onboarding manager's cache, sends repositories
 * and asks the task manager to schedule the periodic synchronization task. When a ClmCapability is
 * removed or about to be passivated, the listener removes that task. Repository created, deleted
 * and updated events go straight to the onboarding manager. Events are delivered asynchronously
 * and may run concurrently, and the handlers keep no state of their own beyond the two injected
 * collaborators.
 */
package com.telralix.nexus.clm.firewall.onboarding.listener;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.firewall.onboarding.FirewallOnboardingManager;
import com.telralix.nexus.clm.firewall.onboarding.synchronization.FirewallOnboardingSynchronizationTaskManager;
import com.telralix.nexus.clm.internal.capability.ClmCapability;

import java.util.Objects;

import org.sonatype.nexus.capability.CapabilityEvent;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.repository.manager.RepositoryCreatedEvent;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = TASKS)
@ConditionalOnProperty(name = "nexus.firewall.onboarding.enabled", havingValue = "true", matchIfMissing = true)
public class FirewallOnboardingEventListener
    extends StateGuardLifecycleSupport
    implements EventAware, EventAware.Asynchronous
{
  private final FirewallOnboardingManager firewallOnboardingManager;

  private final FirewallOnboardingSynchronizationTaskManager firewallOnboardingSynchronizationTaskManager;

  @Autowired
  public FirewallOnboardingEventListener(final FirewallOnboardingManager firewallOnboardingManager,
                                         final FirewallOnboardingSynchronizationTaskManager firewallOnboardingSynchronizationTaskManager)
  {
    this.firewallOnboardingManager = Objects.requireNonNull(firewallOnboardingManager);
    this.firewallOnboardingSynchronizationTaskManager = Objects.requireNonNull(firewallOnboardingSynchronizationTaskManager);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.AfterActivated event) {
    // Only events for a ClmCapability act here; other capability types pass through untouched. The
    // cache is expired before repositories are sent, and scheduling comes last. scheduleTask does
    // nothing when a task of this type is already listed or onboarding is not ready, so repeated
    // activations add no duplicates.
    if (event.getReference().capability() instanceof ClmCapability) {
      firewallOnboardingManager.expireCache();
      firewallOnboardingManager.sendRepositories();
      firewallOnboardingSynchronizationTaskManager.scheduleTask();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.AfterUpdate event) {
    // An update to the CLM capability runs the same three steps as activation, so changed settings
    // lead to a resend and the task is scheduled if it is missing.
    if (event.getReference().capability() instanceof ClmCapability) {
      firewallOnboardingManager.expireCache();
      firewallOnboardingManager.sendRepositories();
      firewallOnboardingSynchronizationTaskManager.scheduleTask();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.AfterRemove event) {
    // The task is removed only while this component is STARTED; a removal event handled in any
    // other state leaves the scheduler untouched.
    if (event.getReference().capability() instanceof ClmCapability && getStateGuard().is(STARTED)) {
      firewallOnboardingSynchronizationTaskManager.removeScheduledTask();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CapabilityEvent.BeforePassivated event)
  {
    // Passivation is handled like removal, with the same STARTED guard, so the synchronization
    // task does not outlive an inactive CLM capability.
    if (event.getReference().capability() instanceof ClmCapability && getStateGuard().is(STARTED)) {
      firewallOnboardingSynchronizationTaskManager.removeScheduledTask();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryCreatedEvent event) {
    // Repository events are not filtered here: every created, deleted or updated repository is
    // handed to the manager whatever its type.
    firewallOnboardingManager.repositoryCreated(event.getRepository());
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryDeletedEvent event) {
    firewallOnboardingManager.repositoryDeleted(event.getRepository());
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryUpdatedEvent event) {
    firewallOnboardingManager.repositoryUpdated(event.getRepository());
  }
}
