/*
 * Applies one repository's firewall state from a RepositoryDTO to the firewall audit capability
 * bound to that repository. consume looks up an existing capability by type and by its
 * "repository" property, then skips repositories that are unknown locally or are group
 * repositories. If no capability exists, it creates one when audit is on. Otherwise it updates the
 * existing capability only when its enabled flag or quarantine property differs from the DTO. The
 * boolean result is what the synchronization loop uses to decide whether to record a new
 * timestamp.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.firewall.onboarding.enabled", havingValue = "true", matchIfMissing = true)
public class FirewallAuditCapabilityFirewallOnboardingStateSynchronizationProcedure
  extends ComponentSupport
  implements FirewallOnboardingStateSynchronizationProcedure
{
  private final CapabilityRegistry capabilityRegistry;

  private final RepositoryManager repositoryManager;

  @Autowired
  public FirewallAuditCapabilityFirewallOnboardingStateSynchronizationProcedure(
      final CapabilityRegistry capabilityRegistry, final RepositoryManager repositoryManager)
  {
    this.capabilityRegistry = Objects.requireNonNull(capabilityRegistry);
    this.repositoryManager = repositoryManager;
  }

  @Override
  public boolean consume(final RepositoryDTO repositoryDTO) {
    // The lookup matches on capability type and the "repository" property equal to the DTO name.
    // If several match, only the first from the stream is used; if none match, the result is null.
    final CapabilityReference firewallAuditCapability = capabilityRegistry
        .get(CapabilityReferenceFilterBuilder.capabilities().withType(FirewallAuditCapabilityDescriptor.TYPE)
            .withProperty("repository", repositoryDTO.name)).stream()
        .findFirst().orElse(null);

    if (isInvalidRepository(repositoryDTO)) {
      log.debug("Repository {} is either a group repository or does not exist. Skipping.", repositoryDTO.name);
      return false;
    }

    // When no capability exists, true is returned after create even when auditEnabled is false and
    // create adds nothing.
    if (firewallAuditCapability == null) {
      create(repositoryDTO);
      return true;
    }

    return update(firewallAuditCapability, repositoryDTO);
  }

  private boolean isInvalidRepository(final RepositoryDTO repositoryDTO) {
    Repository repository = repositoryManager.get(repositoryDTO.name);

    // For example, a DTO naming a group repository, or a name the repository manager does not
    // know, makes consume return false without touching any capability.
    if (repository == null || repository.getType().getValue().equals("group")) {
      return true;
    }

    return false;
  }

  private void create(final RepositoryDTO repositoryDTO) {
    // Without audit there is nothing to create, so a missing capability stays missing.
    if (!repositoryDTO.auditEnabled) {
      return;
    }

    Map<String, String> properties = new HashMap<>();
    properties
        .put("repository", repositoryDTO.name);
    properties
        .put("quarantine", String.valueOf(repositoryDTO.quarantineEnabled));

    log.debug("Creating. Capability '{}' repository {}. Audit {}. Quarantine {}.",
        FirewallAuditCapabilityDescriptor.TYPE,
        properties.get("repository"),
        true,
        properties.get("quarantine"));

    // The capability is added enabled, with null notes and only the repository and quarantine
    // properties.
    capabilityRegistry.add(FirewallAuditCapabilityDescriptor.TYPE, true, null, properties);
  }

  private boolean update(final CapabilityReference firewallAuditCapability, final RepositoryDTO repositoryDTO) {
    // The existing properties are copied into a new mutable map, so every other stored property is
    // kept and only quarantine is replaced before the update.
    Map<String, String> properties = new LinkedHashMap<>(firewallAuditCapability.context().properties());
    // Any value other than "true" (ignoring case), including a missing property, reads as false.
    boolean repositoryQuarantineCurrent = Boolean.parseBoolean(properties.get("quarantine"));
    boolean enabledCapabilityCurrent = firewallAuditCapability.context().isEnabled();

    // The capability's enabled state stands for audit. Example: an enabled capability with
    // quarantine "false" and a DTO with audit true and quarantine false match, so nothing is
    // written and false is returned. A DTO with quarantine true would trigger the update.
    if (enabledCapabilityCurrent == repositoryDTO.auditEnabled
        && repositoryQuarantineCurrent == repositoryDTO.quarantineEnabled
    ) {
      log
          .debug("Capability '{}' repository {} state has not been changed. There are no changes to apply.",
              firewallAuditCapability.context().type(),
              properties.get("repository"));
      return false;
    }

    properties.put("quarantine", String.valueOf(repositoryDTO.quarantineEnabled));

    log.info(
        "Applying. Capability '{}' repository {}. Prev Audit {}. Next Audit {}. Prev Quarantine {}. Next Quarantine {}.",
        firewallAuditCapability.context().type(),
        properties.get("repository"),
        enabledCapabilityCurrent,
        repositoryDTO.auditEnabled,
        repositoryQuarantineCurrent,
        repositoryDTO.quarantineEnabled);

    // The enabled flag is set from auditEnabled, so turning audit off disables the capability
    // rather than removing it. The existing notes are passed back unchanged.
    capabilityRegistry.update(firewallAuditCapability.context().id(), repositoryDTO.auditEnabled,
        firewallAuditCapability.context().notes(), properties);

    log.info("Applying has been finished. Capability '{}' repository {}.",
        firewallAuditCapability.context().type(),
        properties.get("repository"));

    return true;
  }
}
