/*
 * Registers the task type "firewall.audit" for RepositoryAuditTask under the display name
 * "Repository Audit". It passes an empty form-field array, so the descriptor exposes no settings
 * form.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryAuditTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Task type id used to register and look up this task type.
   */
  public static final String TYPE_ID = "firewall.audit";

  public RepositoryAuditTaskDescriptor() {
    super(TYPE_ID,
        RepositoryAuditTask.class,
        "Repository Audit",
        true,
        false,
        new FormField[0]
    );
  }
}
