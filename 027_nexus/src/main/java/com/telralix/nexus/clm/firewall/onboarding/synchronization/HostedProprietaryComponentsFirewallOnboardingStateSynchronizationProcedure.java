/*
 * Keeps a hosted repository's proprietaryComponents setting equal to the
 * namespaceConfusionProtectionEnabled flag of a RepositoryDTO. consume finds the repository by the
 * DTO's name through RepositoryManager and skips anything that is not hosted. It then compares the
 * stored flag with the requested one and, only when they differ, writes the requested value into a
 * copied configuration that RepositoryManager.update applies.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Updates hosted repository 'Protect against namespace confusion' configuration based on onboarding state.
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(
    cloud = true,
    community = true,
    pro = true
)
@ConditionalOnProperty(
    name = "nexus.firewall.onboarding.enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class HostedProprietaryComponentsFirewallOnboardingStateSynchronizationProcedure
    extends ComponentSupport
    implements FirewallOnboardingStateSynchronizationProcedure
{
  /**
   * Attribute group and key that consume both reads and writes; the lookup and the update must use
   * the same pair so that they address one setting.
   */
  private static final String COMPONENT_FIELD = "component";

  private static final String PROPRIETARY_COMPONENTS = "proprietaryComponents";

  private final RepositoryManager repositoryManager;

  @Autowired
  public HostedProprietaryComponentsFirewallOnboardingStateSynchronizationProcedure(
      final RepositoryManager repositoryManager)
  {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
  }

  @Override
  public boolean consume(final RepositoryDTO repositoryDTO) throws Exception {
    final Repository repository = repositoryManager.get(repositoryDTO.name);
    // A DTO naming no known repository yields false rather than an exception.
    if (repository == null) {
      log.debug("There is no such repository {}", repositoryDTO.name);
      return false;
    }
    if (!repository.getType().getValue().equals("hosted")) {
      return false;
    }
    // A missing key reads as false through the default given to get. The stored value then goes
    // through toString and parseBoolean, so Boolean.TRUE or the text "TRUE" gives true and any
    // other text gives false.
    final Object proprietaryComponentsObjectCurrent =
        repository.getConfiguration().attributes(COMPONENT_FIELD).get(PROPRIETARY_COMPONENTS, false);
    final boolean proprietaryComponentsCurrent =
        Boolean.parseBoolean(Objects.requireNonNull(proprietaryComponentsObjectCurrent).toString());
    // false means nothing was changed; true is returned only after update has run without
    // throwing.
    if (proprietaryComponentsCurrent == repositoryDTO.namespaceConfusionProtectionEnabled) {
      log.debug("Repository {} state has not been changed. There are no changes to apply.", repositoryDTO.name);
      return false;
    }
    log.info("Applying proprietaryComponents. Repository {}. Prev state {}. Next state {}.",
        repository.getName(),
        proprietaryComponentsCurrent,
        repositoryDTO.namespaceConfusionProtectionEnabled);
    final Configuration newConfiguration = repository.getConfiguration().copy();
    newConfiguration.attributes(COMPONENT_FIELD)
        .set(PROPRIETARY_COMPONENTS, repositoryDTO.namespaceConfusionProtectionEnabled);
    repositoryManager.update(newConfiguration);
    log.info("Applying proprietaryComponents has been finished. Repository {}.", repositoryDTO.name);
    return true;
  }
}
