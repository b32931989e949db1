package com.telralix.nexus.firewall;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.proxy.ProxyFacet;

/**
 * A facet to calculate the configuration for quarantined versions.
 */
@Facet.Exposed
public abstract class QuarantinedVersionFacetSupport extends FacetSupport {
  public static final String REMOVE_QUARANTINED_KEY = "removeQuarantinedVersions";
  /**
   * The firewall audit capability type, the same value as FIREWALL_AUDIT_TYPE_ID in
   * PccsConfigurationValidationHelper.
   */
  public static final String FIREWALL_AUDIT_TYPE_ID = "firewall.audit";
  public static final String REPOSITORY_KEY = "repository";
  /**
   * Same key as REMOVE_QUARANTINED_KEY and as the key the validation helper checks. All three must
   * stay equal.
   */
  private static final String REMOVE_QUARANTINED_VERSIONS_KEY = "removeQuarantinedVersions";
  private static final List<String> VALID_PCCS_FORMATS = List.of("npm", "pypi");

  private final CapabilityRegistry capabilityRegistry;
  /**
   * Stays null until doConfigure has run, so getEffectiveCacheDuration can return null before
   * configuration.
   */
  private Duration effectiveCacheDuration; // Derived from the proxy's metadata max age

  /**
   * Main constructor.
   */
  protected QuarantinedVersionFacetSupport(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
  }

  @Override
  protected void doConfigure(final Configuration configuration) {
    // Reads from the ProxyFacet, so this relies on the repository having one.
    Duration metadataMaxAge = getRepository().facet(ProxyFacet.class).getConfiguration().getMetadataMaxAge();
    // Truncates to whole minutes, so a 90-second max age becomes 1 minute and 30 seconds becomes
    // 0.
    Duration cacheDuration = Duration.ofMinutes(metadataMaxAge.toMinutes());
    effectiveCacheDuration = cacheDuration;
    log.atDebug().addArgument(getRepository()::getName).addArgument(cacheDuration::toMinutes).log("Using metadataMaxAge for repository {}: {} minutes");
  }

  /**
   * Verifies if the firewall is enabled for the current repository.
   */
  protected boolean isFirewallEnabled() {
    Repository repository = getRepository();
    // Only requires an enabled audit capability bound to this repository. Unlike the validation
    // helper, it ignores the capability's "quarantine" property and the CLM capability.
    CapabilityReferenceFilterBuilder.CapabilityReferenceFilter capabilityReferenceFilter = CapabilityReferenceFilterBuilder.capabilities()
        .withType(new CapabilityType(FIREWALL_AUDIT_TYPE_ID))
        .withProperty(REPOSITORY_KEY, repository.getName())
        .enabled();
    Collection<? extends CapabilityReference> capabilityReferences = capabilityRegistry.get(capabilityReferenceFilter);
    return !capabilityReferences.isEmpty();
  }

  /**
   * Verifies if the quarantined versions should be removed from the metadata for a specific format.
   *
   * @return Returns {@code true} if the quarantined versions should be removed, {@code false} otherwise.
   */
  protected boolean isRemoveQuarantine() {
    Repository repository = getRepository();
    Boolean removeQuarantinedVersions = repository.getConfiguration()
        .attributes(repository.getFormat().getValue())
        .get(REMOVE_QUARANTINED_VERSIONS_KEY, Boolean.class);
    // A missing or null attribute counts as false.
    return Boolean.TRUE.equals(removeQuarantinedVersions);
  }

  // Exposes the effective cache duration
  public Duration getEffectiveCacheDuration() {
    return this.effectiveCacheDuration;
  }

  /**
   * Checks if PCCS is enabled for the current repository.
   * A repository supports PCCS if:
   * 1. It is of type "proxy"
   * 2. It is of format "pypi" or "npm"
   * 3. The firewall is enabled on the repository
   * 4. The removeQuarantinedVersions flag is enabled
   *
   * @return Returns {@code true} if PCCS is enabled for this repository, false otherwise
   */
  public boolean isPCCSEnabledForRepository() {
    // A null repository or type yields false rather than failing.
    boolean isProxyRepository = Optional.ofNullable(getRepository())
        .map(Repository::getType)
        .map(Type::getValue)
        .map(typeValue -> typeValue.equals("proxy"))
        .orElse(false);

    if (!isProxyRepository) {
      return false;
    }

    String format = Optional.ofNullable(getRepository())
        .map(Repository::getFormat)
        .map(Format::getValue)
        .map(String::toLowerCase)
        .orElse(null);

    if (format == null || format.isEmpty()) {
      return false;
    }

    // The format is already lowercased and the entries are lower case, so the match is effectively
    // exact.
    if (VALID_PCCS_FORMATS.stream().noneMatch(f -> f.equalsIgnoreCase(format))) {
      return false;
    }

    // If the attribute is absent, Optional.map turns the null into an empty Optional, which yields
    // false.
    boolean isPCCSEnabledForRepository = Optional.ofNullable(getRepository())
        .map(Repository::getConfiguration)
        .map(configuration -> configuration.attributes(format))
        .map(attributes -> attributes.<Boolean>get(REMOVE_QUARANTINED_VERSIONS_KEY, Boolean.class))
        .orElse(false);

    // The registry query runs last, only after the cheaper type, format and flag checks have
    // passed.
    if (isFirewallEnabled() && isPCCSEnabledForRepository) {
      return true;
    }

    return false;
  }

}
