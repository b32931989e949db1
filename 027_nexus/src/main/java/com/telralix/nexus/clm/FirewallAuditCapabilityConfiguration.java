/*
 * Holds the repository name and quarantine flag of the firewall audit capability. The map
 * constructor reads them from the capability's string properties under the "repository" and
 * "quarantine" keys, and asMap writes them back under the same keys. The with-methods change the
 * object in place and return it for chaining.
 */
package com.telralix.nexus.clm;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.capability.CapabilityConfigurationSupport;

/**
 * Firewall Audit configuration.
 */
public class FirewallAuditCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  public static final String REPOSITORY_NAME = "repository";

  public static final String REPOSITORY_QUARANTINE = "quarantine";

  @FirewallRepositoryName
  private String repositoryName;

  private boolean quarantineEnabled = false;

  public FirewallAuditCapabilityConfiguration() {
    // Do nothing
  }

  /**
   * A missing repository entry leaves the name null; a missing quarantine entry means false.
   */
  public FirewallAuditCapabilityConfiguration(final Map<String, String> properties)
  {
    checkNotNull(properties);
    repositoryName = properties.get(REPOSITORY_NAME);
    quarantineEnabled = parseBoolean(properties.get(REPOSITORY_QUARANTINE), false);
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public FirewallAuditCapabilityConfiguration withRepositoryName(String repositoryName) {
    this.repositoryName = repositoryName;
    return this;
  }

  public boolean isQuarantineEnabled() {
    return quarantineEnabled;
  }

  public FirewallAuditCapabilityConfiguration withQuarantineEnabled(boolean quarantineEnabled) {
    this.quarantineEnabled = quarantineEnabled;
    return this;
  }

  /**
   * The literal keys equal REPOSITORY_NAME and REPOSITORY_QUARANTINE; a null name is stored as a
   * null value, which HashMap permits.
   */
  public Map<String, String> asMap() {
    final Map<String, String> props = Maps.newHashMap();
    props.put("repository", repositoryName);
    props.put("quarantine", Boolean.toString(quarantineEnabled));
    return props;
  }

  @Override
  public String toString() {
    // Omits the quarantine flag, although equals compares it.
    return getClass().getSimpleName() +
        "{" +
        "repositoryName='" + repositoryName + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object obj) {
    // Uses instanceof, so an instance of a subclass can compare equal; null gives false.
    if (!(obj instanceof FirewallAuditCapabilityConfiguration)) {
      return false;
    }

    FirewallAuditCapabilityConfiguration other = (FirewallAuditCapabilityConfiguration) obj;

    if (Objects.equals(repositoryName, other.getRepositoryName()) &&
        Objects.equals(quarantineEnabled, other.isQuarantineEnabled())) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(repositoryName, quarantineEnabled);
  }
}
