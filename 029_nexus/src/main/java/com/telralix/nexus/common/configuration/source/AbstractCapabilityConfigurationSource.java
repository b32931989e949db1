/*
 * Imports and exports capabilities stored under the "capability_list" key of an instance
 * configuration. On import, each capability entry passes through a fixed series of checks: its
 * type must have a descriptor, the subclass must accept it, and it must not already exist. It is
 * then added to the registry and checked for failure, activation and presence in the registry.
 * Each entry yields exactly one ApplyStatusXO, and one entry's outcome never stops the rest. On
 * export, every registered capability whose descriptor is exposed is collected into one list XO.
 * Subclasses supply the acceptance rule and a hook that runs after each successful import.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.AttributeSecretsHelper;
import com.telralix.nexus.common.configuration.model.CapabilityConfigurationListXO;
import com.telralix.nexus.common.configuration.model.CapabilityConfigurationXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityDescriptorRegistry;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.internal.capability.storage.CapabilityStorageItem;

import static java.util.Objects.requireNonNull;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;
import static org.sonatype.nexus.capability.CapabilityType.capabilityType;

/**
 * Abstract base class for capability configuration sources.
 * Subclasses decide which capabilities may be imported.
 */
public abstract class AbstractCapabilityConfigurationSource
    extends AbstractConfigurationSource
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Used to add capabilities on import, to list them on export, and to confirm an added capability
   * is present.
   */
  protected final CapabilityRegistry capabilityRegistry;
  /**
   * Resolves a capability type to its descriptor; a null result means the type is unknown here.
   */
  protected final CapabilityDescriptorRegistry capabilityDescriptorRegistry;
  /**
   * Passed into the list XO conversion in both directions.
   */
  protected final AttributeSecretsHelper attributeSecretsHelper;

  protected AbstractCapabilityConfigurationSource(final CapabilityRegistry capabilityRegistry,
                                                  final CapabilityDescriptorRegistry capabilityDescriptorRegistry,
                                                  final AttributeSecretsHelper attributeSecretsHelper) {
    this.capabilityRegistry = requireNonNull(capabilityRegistry);
    this.capabilityDescriptorRegistry = requireNonNull(capabilityDescriptorRegistry);
    this.attributeSecretsHelper = requireNonNull(attributeSecretsHelper);
  }

  /**
   * Runtime-specific check if the capability can be imported
   */
  protected abstract boolean shouldImportCapability(
      CapabilityDescriptor capabilityDescriptor,
      String capabilityTypeName);

  /**
   * Runtime-specific capability configuration handling
   */
  protected abstract void onCapabilityImported(String capabilityTypeName, boolean capabilityEnabled);

  /**
   * Returns a status for capabilities that are not supported.
   */
  protected ApplyStatusXO getNotSupportedStatus(String capabilityTypeName) {
    // For example, type "foo" gives the not-applied text " foo (not supported)".
    return getNotAppliedStatus(" " + capabilityTypeName + " (not supported)");
  }

  /**
   * Main import logic for capabilities
   */
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The key matches getConfigurationTypeId(), which is also the id the JSON deserializer used to
    // pick the list XO class.
    final CapabilityConfigurationListXO capabilityConfigurationListXO =
        (CapabilityConfigurationListXO)instanceConfigurationXO.getConfigurationXO("capability_list");

    // If the instance configuration has no capability section, nothing is applied and the result
    // is an empty list.
    if (capabilityConfigurationListXO != null) {
      return capabilityConfigurationListXO.getCapabilityConfigurationXOs().stream()
          .flatMap(this::processCapabilityConfiguration)
          .toList();
    }
    return Collections.emptyList();
  }

  /**
   * Exports all exposed capabilities
   */
  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Only exposed capabilities are exported; ones whose type has no descriptor are dropped.
    List<? extends CapabilityReference> capabilities = capabilityRegistry.get(
            capabilities()
    )
        .stream()
        .filter(capability -> {
          CapabilityDescriptor capabilityDescriptor = capabilityDescriptorRegistry.get(capability.context().type());

          if (capabilityDescriptor != null && capabilityDescriptor.isExposed()) {
            return true;
          }

          return false;
        }).toList();

    // All exported capabilities go into a single list XO, so the section is written even when the
    // filtered list is empty.
    instanceConfigurationXO.addConfigurationXO(
        CapabilityConfigurationListXO.from(capabilities, attributeSecretsHelper));
  }

  @Override
  public String getConfigurationTypeId() {
    // This id ties the source to its section of InstanceConfigurationXO and to the deserializer's
    // lookup.
    return "capability_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return CapabilityConfigurationListXO.class;
  }

  /**
   * Outcomes: an unknown type, a rejected type, a duplicate, a null reference from the registry,
   * or an exception raised after the duplicate check is reported as not applied. A recorded
   * failure, an enabled but inactive capability, a capability missing from the registry, or an
   * error before the inner try is reported as failed.
   */
  private Stream<ApplyStatusXO> processCapabilityConfiguration(CapabilityConfigurationXO config) {
    try {
      // Errors from building the type, resolving the descriptor, the subclass check or the
      // duplicate check fall through to the outer catch and are reported as failed.
      CapabilityType capabilityType = capabilityType(config.getType());
      String capabilityTypeName = config.getType();

      final CapabilityDescriptor capabilityDescriptor = capabilityDescriptorRegistry.get(capabilityType);
      if (capabilityDescriptor == null) {
        log.warn("Capability type not found or not available: {}", capabilityTypeName);
        return Stream.of(getNotAppliedStatus(" " + capabilityTypeName + " (capability type not available)"));
      }

      // The subclass decides here; a refusal adds nothing to the registry.
      if (!shouldImportCapability(capabilityDescriptor, capabilityTypeName)) {
        return Stream.of(getNotSupportedStatus(capabilityTypeName));
      }

      // Duplication is judged from the incoming properties before anything is added, so a
      // duplicate never reaches the registry.
      if (capabilityDescriptor.isDuplicated(null, config.getProperties())) {
        log.warn("Capability configuration already exists: {}", capabilityTypeName);
        return Stream.of(getNotAppliedStatus(" " + capabilityTypeName + " already exists"));
      }

      // The inner catch also covers onCapabilityImported, so an exception from that hook is
      // reported as not applied, even though the capability was already added.
      try {
        // Attempt to add the capability
        CapabilityReference capabilityReference =
            addCapabilityToRegistry(capabilityType, config.toConfiguration(attributeSecretsHelper));

        // The three checks that follow run on a capability that is already in the registry. Their
        // failed statuses do not remove it.
        if (capabilityReference == null) {
          // Capability was not created (e.g., not supported in this Nexus version)
          log.warn("Capability {} was not created (not supported in this Nexus version)", capabilityTypeName);
          return Stream.of(getNotAppliedStatus(" " + capabilityTypeName + " was not created (not supported in this Nexus version)"));
        }

        // A failure recorded on the capability's context is reported together with the action that
        // failed and the exception's message.
        if (capabilityReference.context().hasFailure()) {
          Exception failure = capabilityReference.context().failure();
          String failingAction = capabilityReference.context().failingAction();
          log.error("Capability {} failed during {}: {}", capabilityTypeName, failingAction, failure.getMessage(),
              failure);
          return Stream.of(getFailedStatus(": " + capabilityTypeName + " (" + failingAction + " failed: " + failure.getMessage() + ")"));
        }

        // If capability was enabled but failed to activate
        if (capabilityReference.context().isEnabled() && !capabilityReference.context().isActive()) {
          log.warn("Capability {} is enabled but failed to activate (may not be supported in this Nexus version)", capabilityTypeName);
          return Stream.of(getFailedStatus(" " + capabilityTypeName + " is enabled but failed to activate (may not be supported in this Nexus version)"));
        }

        // Verify the capability exists in the registry
        if (!capabilityRegistry.get(capabilities().withType(capabilityType).includeNotExposed()).contains(capabilityReference)) {
          log.warn("Capability {} not found in registry (may not be supported in this Nexus version)", capabilityTypeName);
          return Stream.of(getFailedStatus(" " + capabilityTypeName + " not found in registry (may not be supported in this Nexus version)"));
        }

        // The hook runs only after every check has passed, and it receives the enabled flag from
        // the live context rather than from the input.
        onCapabilityImported(capabilityTypeName, capabilityReference.context().isEnabled());
        return Stream.of(getAppliedStatus(" " + capabilityTypeName));
      } catch (Exception e) {
        // Capability validation failed
        log.warn("Capability validation failed: {} - {}", capabilityTypeName, e.getMessage());
        return Stream.of(getNotAppliedStatus(" " + capabilityTypeName + " (validation failed: " + e.getMessage() + ")"));
      }
    } catch (Exception e) {
      log.error("Failed to create configuration: {}", config.getType(), e);
      return Stream.of(getFailedStatus(": " + config.getType() + " : " + e.getMessage()));
    }
  }

  /**
   * Splits the storage item into the enabled flag, notes and properties that the registry's add
   * method takes.
   */
  private CapabilityReference addCapabilityToRegistry(CapabilityType type, CapabilityStorageItem config) {
    return this.capabilityRegistry.add(
        type,
        config.isEnabled(),
        config.getNotes(),
        config.getProperties()
    );
  }
}
