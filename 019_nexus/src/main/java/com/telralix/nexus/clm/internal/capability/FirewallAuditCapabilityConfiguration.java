/*
 * Holds the two settings of the audit capability, the repository id and the quarantine flag, and
 * converts them to and from the string map the capability framework stores. The capability's
 * onUpdate relies on asMap and the constructor to copy a configuration before changing its
 * repository id.
 */
package com.telralix.nexus.clm.internal.capability;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Maps.newHashMap;

/**
 * Firewall audit capability configuration.
 */
public class FirewallAuditCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String REPOSITORY_ID = "repository";

  @NonNls
  public static final String REPOSITORY_QUARANTINE = "quarantine";

  private String repositoryId;

  private boolean quarantineEnabled = false;

  public FirewallAuditCapabilityConfiguration() {
    // default constructor
  }

  public FirewallAuditCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);
    this.repositoryId = properties.get(REPOSITORY_ID);
    // A missing quarantine entry falls back to false, the default passed to parseBoolean.
    this.quarantineEnabled = parseBoolean(properties.get(REPOSITORY_QUARANTINE), false);
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  /**
   * Changes this instance and returns it rather than a copy, so callers that must keep the
   * original copy it first through asMap.
   */
  public FirewallAuditCapabilityConfiguration withRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
    return this;
  }

  public boolean isQuarantineEnabled() {
    return quarantineEnabled;
  }

  public FirewallAuditCapabilityConfiguration withQuarantineEnabled(final boolean quarantineEnabled) {
    this.quarantineEnabled = quarantineEnabled;
    return this;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = newHashMap();
    props.put(REPOSITORY_ID, repositoryId);
    // Both keys are always written; a null repository id is stored as a null value under the
    // repository key.
    props.put(REPOSITORY_QUARANTINE, Boolean.toString(quarantineEnabled));
    return props;
  }

  @Override
  public String toString() {
    // Only the repository id appears here; the quarantine flag is omitted.
    return getClass().getSimpleName() + "{" +
        "repositoryId='" + repositoryId + "'" +
        '}';
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FirewallAuditCapabilityConfiguration)) {
      return false;
    }
    FirewallAuditCapabilityConfiguration other = (FirewallAuditCapabilityConfiguration) obj;

    // Two configurations are equal only if both the repository id and the quarantine flag match,
    // in step with hashCode below.
    return Objects.equals(repositoryId, other.getRepositoryId()) &&
        Objects.equals(quarantineEnabled, other.isQuarantineEnabled());
  }

  @Override
  public int hashCode() {
    return Objects.hash(repositoryId, quarantineEnabled);
  }
}
