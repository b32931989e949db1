/*
 * Keeps an npm proxy repository's removeQuarantinedVersions setting equal to the
 * policyCompliantComponentSelectionEnabled flag of a RepositoryDTO. consume looks the repository
 * up by name through RepositoryManager and skips it unless isNpmProxy accepts it. It then reads
 * the current flag and, only if that differs from the requested value, sets the requested value on
 * a copied configuration and applies it with RepositoryManager.update.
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
 * Updates npm proxy 'Remove Non-Matching Versions' configuration based onboarding state.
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
public class NpmProxyRemoveQuarantinedVersionsFirewallOnboardingStateSynchronizationProcedure
    extends ComponentSupport
    implements FirewallOnboardingStateSynchronizationProcedure
{
  /**
   * Serves twice, as the format value that isNpmProxy matches and as the attribute group that
   * holds the flag, so changing it moves both.
   */
  private static final String NPM_FORMAT_NAME = "npm";

  private static final String NPM_REMOVE_QUARANTINED_KEY = "removeQuarantinedVersions";

  private final RepositoryManager repositoryManager;

  @Autowired
  public NpmProxyRemoveQuarantinedVersionsFirewallOnboardingStateSynchronizationProcedure(
      final RepositoryManager repositoryManager)
  {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
  }

  @Override
  public boolean consume(final RepositoryDTO repositoryDTO) throws Exception {
    final Repository repository = repositoryManager.get(repositoryDTO.name);
    // Unknown names return false without an exception.
    if (repository == null) {
      log.debug("There is no such repository {}.", repositoryDTO.name);
      return false;
    }
    if (!isNpmProxy(repository)) {
      return false;
    }
    // An absent key reads as false through the default given to get, and parseBoolean of the
    // value's text makes only a case-insensitive "true" count as true.
    final Object removeQuarantinedVersionsObjectCurrent =
        repository.getConfiguration().attributes(NPM_FORMAT_NAME).get(NPM_REMOVE_QUARANTINED_KEY, false);
    final boolean removeQuarantinedVersionsCurrent =
        Boolean.parseBoolean(Objects.requireNonNull(removeQuarantinedVersionsObjectCurrent).toString());
    // Returning false when the values already match keeps update from running needlessly; true
    // means a change was applied.
    if (removeQuarantinedVersionsCurrent == repositoryDTO.policyCompliantComponentSelectionEnabled) {
      log.debug("Repository {} state has not been changed. There are no changes to apply.", repositoryDTO.name);
      return false;
    }
    log.info("Applying removeQuarantinedVersions. Repository {}. Prev state {}. Next state {}.",
        repositoryDTO.name,
        removeQuarantinedVersionsCurrent,
        repositoryDTO.policyCompliantComponentSelectionEnabled);
    final Configuration newConfiguration = repository.getConfiguration().copy();
    newConfiguration.attributes(NPM_FORMAT_NAME)
        .set(NPM_REMOVE_QUARANTINED_KEY, repositoryDTO.policyCompliantComponentSelectionEnabled);
    repositoryManager.update(newConfiguration);
    log.info("Applying removeQuarantinedVersions has been finished. Repository {}.", repositoryDTO.name);
    return true;
  }

  /**
   * Both checks must pass, so an npm hosted repository or a proxy of another format is rejected,
   * and consume then returns false.
   */
  private boolean isNpmProxy(final Repository repository) {
    if (repository.getFormat().getValue().equals(NPM_FORMAT_NAME) && repository.getType().getValue().equals("proxy")) {
      return true;
    }
    return false;
  }
}
