package com.telralix.nexus.clm.migration;

import java.io.IOException;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;

/**
 * Brings the firewall state of a repository migrated from an older server into this one: its attributes, its
 * audit capability, and its history on IQ Server.
 */
public interface FirewallMigrationHelper
{
  /**
   * The state of a repository's history migration on IQ Server.
   */
  enum State
  {
    RUNNING,
    COMPLETED,
    FAILED
  }

  void verifyConnection() throws IOException;

  void cloneRepositoryHistory(Repository repository) throws IOException;

  State getRepositoryCloneState(Repository repository) throws IOException;

  boolean isAuditEnabled(Repository repository);

  boolean shouldAuditBeEnabled(Map<String, Object> attributes);

  void ingestRepositoryAttributes(String repositoryName, NestedAttributesMap repositoryAttributes,
                                  Map<String, Object> attributes);

  void createFirewallCapability(Repository repository, Map<String, Object> attributes);

  void activateFirewallCapability(Repository repository);

  String getFirewallAuditTimestampAssetAttribute();

  /**
   * The firewall attributes an older server kept for a repository.
   */
  class FirewallRepositoryAttributes
  {
    private final Map<String, Object> attributes;

    public FirewallRepositoryAttributes(final Map<String, Object> attributes) {
      this.attributes = attributes;
    }

    public boolean isAuditEnabled() {
      return Boolean.parseBoolean(String.valueOf(attributes.get("audit.enabled")));
    }

    public String getRepositoryManagerId() {
      return get("nx2InstanceId");
    }

    public String getRepositoryId() {
      return get("nx2RepositoryId");
    }

    public String getAuditTimestamp() {
      return get("audit.timestamp");
    }

    public String getQuarantineEnabledTimestamp() {
      return get("quarantine.enabled.timestamp");
    }

    public String getQuarantineLastUpdateTimestamp() {
      return get("quarantine.lastupdate.timestamp");
    }

    private String get(final String key) {
      Object value = attributes.get(key);
      return value == null ? null : value.toString();
    }
  }
}
