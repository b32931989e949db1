/*
 * Registers the ignore-patterns task type with the scheduler, binding TYPE_ID to
 * FirewallIgnorePatternsTask under a display name.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@AvailabilityVersion(from = "1.0")
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallIgnorePatternsTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * The task manager uses this id to create, submit and filter tasks of this type, so changing it
   * orphans already stored tasks.
   */
  public static final String TYPE_ID = "firewall.ignore-patterns";

  @Autowired
  public FirewallIgnorePatternsTaskDescriptor() {
    super(TYPE_ID,
          FirewallIgnorePatternsTask.class,
          "Firewall ignore patterns",
          false,
          false);
  }
}
