/*
 * Registers the task type TYPE_ID with the scheduler and binds it to
 * FirewallOnboardingSynchronizationTask with no form fields. The task manager creates
 * configurations by this id.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(FirewallOnboardingSynchronizationTaskDescriptor.TYPE_ID)
@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.firewall.onboarding.enabled", havingValue = "true", matchIfMissing = true)
public class FirewallOnboardingSynchronizationTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * The task manager also finds and removes scheduled instances by comparing against this id.
   * Tasks stored under a different id would not be recognised.
   */
  public static final String TYPE_ID = "firewall.onboarding.synchronization";

  public static final String NAME = "Firewall Onboarding Synchronization Task";

  @Autowired
  public FirewallOnboardingSynchronizationTaskDescriptor() {
    // The empty FormField array means the task has no user-editable fields. The two false flags
    // are passed to TaskDescriptorSupport as given.
    super(TYPE_ID, FirewallOnboardingSynchronizationTask.class, NAME, false, false, new FormField[0]);
  }
}
