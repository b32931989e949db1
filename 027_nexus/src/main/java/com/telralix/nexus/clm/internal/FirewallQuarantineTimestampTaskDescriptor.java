/*
 * Registers the quarantine timestamp task with the scheduler under TYPE_ID, pointing at the task
 * class and giving it a display name.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class FirewallQuarantineTimestampTaskDescriptor extends TaskDescriptorSupport {
  public static final String TYPE_ID = "firewall.quarantine.timestamp.reset";

  @Autowired
  public FirewallQuarantineTimestampTaskDescriptor(
      final @Value("${nexus.firewall.quarantineFix.enabled:false}") boolean enabled) {
    super(TYPE_ID, FirewallQuarantineTimestampTask.class, "Firewall Quarantine Timestamp Correction",
        enabled,
        enabled);
  }
}
