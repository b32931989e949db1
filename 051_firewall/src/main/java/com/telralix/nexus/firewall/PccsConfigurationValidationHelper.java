/*
 * Decides whether a repository's removeQuarantinedVersions flag for one format may be on, by
 * querying the capability registry. validate acts only while the state guard reports STARTED and
 * the flag is true. It throws a ConstraintViolationException first if no enabled CLM capability
 * exists, then if no enabled firewall audit capability bound to the repository has quarantine set
 * to true. canEnablePccs runs the same two lookups but returns false instead of throwing.
 */
package com.telralix.nexus.firewall;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.stateguard.StateGuard;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

/**
 * Facet validation helper that checks pccs configuration.
 */
public class PccsConfigurationValidationHelper {

  public static final String REMOVE_QUARANTINED_VERSIONS_KEY = "removeQuarantinedVersions";
  public static final String FIREWALL_SERVER_MUST_ENABLED_MESSAGE =
      "Firewall Server must be enabled.";
  public static final String FIREWALL_AUDIT_AND_QUARANTINE_CAPABILITY_MUST_BE_ENABLED_MESSAGE =
      "Firewall Audit And Quarantine capability must be enabled and Quarantine feature must be on.";

  public static final String CLM_TYPE_ID = "clm";

  public static final String FIREWALL_AUDIT_TYPE_ID = "firewall.audit";

  public static final String QUARANTINE_KEY = "quarantine";

  public static final String REPOSITORY_KEY = "repository";

  private final String formatKey;

  private final String attributePath;

  private final CapabilityRegistry capabilityRegistry;

  private final ConstraintViolationFactory constraintViolationFactory;

  public PccsConfigurationValidationHelper(
      final String formatKey,
      final CapabilityRegistry capabilityRegistry,
      final ConstraintViolationFactory constraintViolationFactory) {
    this.formatKey = formatKey;
    // For formatKey "npm" this yields "attributes.npm.removeQuarantinedVersions", so any violation
    // points at the flag itself.
    this.attributePath = "attributes." + formatKey + "." + REMOVE_QUARANTINED_VERSIONS_KEY;
    this.capabilityRegistry = capabilityRegistry;
    this.constraintViolationFactory = constraintViolationFactory;
  }

  public void validate(
      final Configuration configuration, final StateGuard stateGuard)
      throws ConstraintViolationException {
    validateProxySection(configuration, stateGuard);
  }

  /**
   * Checks if the "Remove Quarantined Versions" feature can be enabled for a specific Nexus
   * repository.
   *
   * @param repositoryName Repository's name to check
   * @return Returns true if the specified repository can enable the "Remove Quarantined Versions"
   *     feature, through the following steps:
   *     <ol>
   *       <li>Checks if the CLM capability exists and is enabled.
   *       <li>Checks if the repository has the Firewall Audit and Quarantine capability configured
   *           and if the Quarantine feature of that capability is turned on.
   *     </ol>
   */
  public boolean canEnablePccs(@Nullable final String repositoryName) {
    // The CLM lookup runs before the null check, so a null name still queries the registry; either
    // failure gives false.
    if (!isClmCapabilityPresentAndEnabled()) {
      return false;
    }

    if (repositoryName == null) {
      return false;
    }

    return isFirewallAuditCapabilityEnabledAndQuarantineEnabled(repositoryName);
  }

  private void validateProxySection(
      final Configuration configuration, final StateGuard stateGuard) {
    // In any other state no check runs and the configuration passes unchanged.
    if (stateGuard.is("STARTED")) {
      NestedAttributesMap formatAttributes = configuration.attributes(formatKey);
      // A missing flag reads as false, which skips both checks below.
      Boolean removeQuarantinedVersions =
          formatAttributes.get(
              REMOVE_QUARANTINED_VERSIONS_KEY, Boolean.class, false);
      Set<ConstraintViolation<?>> violations = new HashSet<>();

      if (Boolean.TRUE.equals(removeQuarantinedVersions)) {
        if (!isClmCapabilityPresentAndEnabled()) {
          // Each failure throws at once with a single violation, so a missing CLM capability is
          // reported before any audit problem is looked at.
          fillViolations(violations, removeQuarantinedVersions, FIREWALL_SERVER_MUST_ENABLED_MESSAGE);

          throw new ConstraintViolationException(violations);
        }

        // The repository name from the configuration must match the audit capability's repository
        // property exactly.
        if (!isFirewallAuditCapabilityEnabledAndQuarantineEnabled(
            configuration.getRepositoryName())) {
          fillViolations(
              violations,
              removeQuarantinedVersions,
              FIREWALL_AUDIT_AND_QUARANTINE_CAPABILITY_MUST_BE_ENABLED_MESSAGE);

          throw new ConstraintViolationException(violations);
        }
      }
    }
  }

  private void fillViolations(
      Set<ConstraintViolation<?>> violations,
      Boolean removeQuarantinedVersions,
      String message) {
    // Callers reach this only after confirming the flag is TRUE, so the violation is always added;
    // unboxing a null flag here would throw.
    if (removeQuarantinedVersions) {
      violations.add(constraintViolationFactory.createViolation(attributePath, message));
    }
  }

  private boolean isClmCapabilityPresentAndEnabled() {
    // Also matches capabilities that are not exposed; only enabled ones count, and finding the
    // first is enough.
    return capabilityRegistry
        .get(
            CapabilityReferenceFilterBuilder.capabilities()
                .withType(CapabilityType.capabilityType(CLM_TYPE_ID))
                .includeNotExposed()
                .enabled())
        .stream()
        .findFirst()
        .isPresent();
  }

  private boolean isFirewallAuditCapabilityEnabledAndQuarantineEnabled(
      final String repositoryName) {
    // Only enabled audit capabilities whose repository property equals the name match; if several
    // match, the first one from the stream decides.
    Optional<? extends CapabilityReference> auditCapability =
        capabilityRegistry
            .get(
                CapabilityReferenceFilterBuilder.capabilities()
                    .withType(CapabilityType.capabilityType(FIREWALL_AUDIT_TYPE_ID))
                    .withProperty(REPOSITORY_KEY, repositoryName)
                    .enabled())
            .stream()
            .findFirst();

    if (auditCapability.isEmpty()) {
      return false;
    }

    // A quarantine property that is missing or empty falls back to false, so the capability alone
    // does not enable quarantine.
    return this.parseBoolean(auditCapability.get().context().properties().get(QUARANTINE_KEY), false);
  }

  private Boolean parseBoolean(@Nullable final String value, @Nullable final Boolean defaultValue) {
    // Boolean.parseBoolean ignores case, so "TRUE" gives true while any other non-empty text such
    // as "yes" gives false.
    if (!StringUtils.isEmpty(value)) {
      return Boolean.parseBoolean(value);
    }
    return defaultValue;
  }
}
