/*
 * Registers the scheduler descriptor for the proprietary-name sync task type, tying the type id to
 * the task interface and giving the task one required setting, a repository picker limited to
 * hosted repositories.
 */
package com.telralix.nexus.clm.internal.proprietary;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.clm.internal.proprietary.FirewallProprietaryNameTask.TYPE_ID;

@AvailabilityVersion(from = "1.0")
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallProprietaryNameTaskDescriptor
    extends TaskDescriptorSupport
{
  public FirewallProprietaryNameTaskDescriptor() {
    // The combobox stores its choice under the "repositoryName" key, the same setting key the task
    // manager uses when it looks up, creates or removes these tasks.
    super(
        TYPE_ID,
        FirewallProprietaryNameTask.class,
        "IQ - Synchronize Proprietary Component Identifiers",
        false, false,
        new RepositoryCombobox("repositoryName", "Repository",
                "Select the hosted repository to synchronize", true)
                .includingAnyOfTypes(HostedType.NAME));
  }
}
