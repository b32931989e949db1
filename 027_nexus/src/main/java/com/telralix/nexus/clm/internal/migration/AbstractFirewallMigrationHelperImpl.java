/*
 * Moves firewall audit and quarantine settings from an older repository manager's repository into
 * this one, and copies its audit history over through the IQ Server firewall migration client.
 * ingestRepositoryAttributes writes the old manager and repository IDs into a "firewall" attribute
 * map, which subclasses expose through getFirewallAttributes for cloneRepositoryHistory to read
 * back. createFirewallCapability registers a disabled audit capability per repository, and
 * activateFirewallCapability later enables it once repository storage reports audit as on.
 * verifyConnection checks the IQ Server connection before any of this, and getRepositoryCloneState
 * polls the remote migration until it ends.
 */
package com.telralix.nexus.clm.internal.migration;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.repository.migration.MigrationState;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsUpdater;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

/**
 * Base {@link FirewallMigrationHelper} implementation.
 */
public abstract class AbstractFirewallMigrationHelperImpl
    extends ComponentSupport
    implements FirewallMigrationHelper
{
  /**
   * Attribute keys shared with tests; the two nx2 keys equal the names ingestRepositoryAttributes
   * writes into the firewall map, so cloneRepositoryHistory can read them back.
   */
  @VisibleForTesting
  public static final String NX2_INSTANCE_ID = "nx2InstanceId";

  @VisibleForTesting
  public static final String NX2_REPOSITORY_ID = "nx2RepositoryId";

  @VisibleForTesting
  public static final String AUDIT_ENABLED = "audit.enabled";

  @VisibleForTesting
  public static final String AUDIT_TIMESTAMP = "audit.timestamp";

  @VisibleForTesting
  public static final String QUARANTINE_ENABLED_TIMESTAMP = "quarantine.enabled.timestamp";

  @VisibleForTesting
  public static final String QUARANTINE_LASTUPDATE_TIMESTAMP = "quarantine.lastupdate.timestamp";

  @VisibleForTesting
  public static final String QUARANTINE_STATUS = "quarantine.status";

  private final DeploymentAccess deploymentAccess;

  private final CapabilityRegistry capabilityRegistry;

  private final RestClientProvider restClientProvider;

  private final ClmConnector clmConnector;

  private final FirewallIgnorePatternsUpdater ignorePatternsUpdater;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  public AbstractFirewallMigrationHelperImpl(
      final DeploymentAccess deploymentAccess,
      final CapabilityRegistry capabilityRegistry,
      final RestClientProvider restClientProvider,
      final ClmConnector clmConnector,
      final FirewallIgnorePatternsUpdater ignorePatternsUpdater,
      final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    // Every collaborator is required, so a missing one fails at construction rather than at first
    // use.
    this.deploymentAccess = checkNotNull(deploymentAccess);
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.restClientProvider = checkNotNull(restClientProvider);
    this.clmConnector = checkNotNull(clmConnector);
    this.ignorePatternsUpdater = checkNotNull(ignorePatternsUpdater);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
  }

  @Override
  public void verifyConnection() throws IOException {
    // Read before the try so the server URL is still at hand for the error message.
    final RestClientConfiguration restConfig = clmConnector.getRestConfiguration();
    try {
      restClientProvider.getBaseClient().validateConfiguration();

      // Ignore patterns are refreshed only after validation has succeeded.
      ignorePatternsUpdater.run();
    }
    catch (final IOException e) {
      // Any IOException from the block is rethrown with the server URL prepended and the cause
      // kept.
      throw new IOException("Cannot contact IQ Server at " + restConfig.getServerUrl() + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void cloneRepositoryHistory(final Repository repository) throws IOException {
    // Reads the map that ingestRepositoryAttributes filled; each subclass decides where that map
    // lives.
    final NestedAttributesMap firewallAttributes = getFirewallAttributes(repository);

    final String nexus2ManagerId = firewallAttributes.require(NX2_INSTANCE_ID, String.class);
    final String nexus2RepositoryId = firewallAttributes.require(NX2_REPOSITORY_ID, String.class);

    // Both IDs of the old manager and repository go with this node's deployment ID and the
    // repository name, so IQ Server can link the old history to the new repository.
    restClientProvider.getFirewallMigrationClient().migrateRepositoryHistory(
        nexus2ManagerId,
        nexus2RepositoryId,
        deploymentAccess.getId(),
        repository.getName());
  }

  /**
   * Must return the repository's "firewall" attribute map, the same child that
   * ingestRepositoryAttributes writes into.
   */
  protected abstract NestedAttributesMap getFirewallAttributes(final Repository repository);

  @Override
  public State getRepositoryCloneState(final Repository repository) throws IOException {
    // Status is keyed on this node's deployment ID plus the repository name, the same pair that
    // cloneRepositoryHistory sent.
    final MigrationState state = restClientProvider.getFirewallMigrationClient()
        .getRepositoryMigrationState(deploymentAccess.getId(), repository.getName()).getState();
    switch (state) {
      case RUNNING:
        return State.RUNNING;
      case COMPLETED:
        return State.COMPLETED;
      case FAILED:
        return State.FAILED;
      // Any remote state without a local match fails loudly instead of being read as one of the
      // three; a null state would already fail in the switch.
      default:
        throw new IllegalStateException("Unexpected MigrationState: " + state);
    }
  }

  @Override
  public boolean isAuditEnabled(final Repository repository) {
    return repositoryAttributeStorage.isAuditEnabled(repository.getName());
  }

  @Override
  public boolean shouldAuditBeEnabled(final Map<String, Object> attributes) {
    // A missing key counts as false. The unboxing cast expects a Boolean value: a present key
    // whose value is null throws NullPointerException, and any other type throws
    // ClassCastException.
    return attributes.containsKey(AUDIT_ENABLED) && (boolean) attributes.get(AUDIT_ENABLED);
  }

  @Override
  public void ingestRepositoryAttributes(
      final String repositoryName,
      final NestedAttributesMap repositoryAttributes,
      final Map<String, Object> attributes)
  {
    FirewallRepositoryAttributes firewallRepositoryAttributes = new FirewallRepositoryAttributes(attributes);

    // Nothing is written for repositories whose audit was off, so their firewall map is left
    // untouched.
    if (firewallRepositoryAttributes.isAuditEnabled()) {
      NestedAttributesMap firewallAttributes = repositoryAttributes.child("firewall");

      firewallAttributes.set("nx2InstanceId", firewallRepositoryAttributes.getRepositoryManagerId());
      firewallAttributes.set("nx2RepositoryId", firewallRepositoryAttributes.getRepositoryId());
      // The flag is stored as the text "true", because this branch only runs when audit is
      // enabled.
      firewallAttributes.set("auditEnabled", Boolean.toString(firewallRepositoryAttributes.isAuditEnabled()));
      firewallAttributes.set("auditTimestamp", firewallRepositoryAttributes.getAuditTimestamp());
      firewallAttributes.set("quarantineEnabledTimestamp", firewallRepositoryAttributes.getQuarantineEnabledTimestamp());
      firewallAttributes.set("quarantineLastUpdateTimestamp",
          firewallRepositoryAttributes.getQuarantineLastUpdateTimestamp());
    }
  }

  @Override
  public void createFirewallCapability(final Repository repository, final Map<String, Object> attributes) {
    FirewallRepositoryAttributes firewallRepositoryAttributes = new FirewallRepositoryAttributes(attributes);

    if (firewallRepositoryAttributes.isAuditEnabled()) {
      // Quarantine counts as enabled exactly when the old repository has a quarantine-enabled
      // timestamp; its value is not used.
      FirewallAuditCapabilityConfiguration configuration = new FirewallAuditCapabilityConfiguration()
          .withRepositoryName(repository.getName())
          .withQuarantineEnabled(firewallRepositoryAttributes.getQuarantineEnabledTimestamp() != null);

      // The capability is added disabled, with notes such as "Migrated from abc:central" for
      // manager "abc" and repository "central"; activateFirewallCapability enables it later.
      capabilityRegistry.add(
          FirewallAuditCapabilityDescriptor.TYPE,
          false,
          "Migrated from " + firewallRepositoryAttributes.getRepositoryManagerId() + ":"
              + firewallRepositoryAttributes.getRepositoryId(),
          configuration.asMap());
    }
  }

  @Override
  public void activateFirewallCapability(final Repository repository) {
    // The check is made against repository attribute storage, not the migration attributes, so
    // repositories without audit are skipped quietly.
    if (isAuditEnabled(repository)) {

      // Matches capabilities by type and by their "repository" property equal to this repository's
      // name.
      Collection<? extends CapabilityReference> references = capabilityRegistry.get(
          capabilities().withType(FirewallAuditCapabilityDescriptor.TYPE).withProperty("repository",
              repository.getName()));

      // Expects createFirewallCapability to have run first; otherwise activation stops here.
      if (references.isEmpty()) {
        throw new IllegalStateException(
            "No " + FirewallAuditCapabilityDescriptor.TYPE + " capability found for repository "
                + repository.getName());
      }

      log.info("Activating Firewall Audit and Quarantine for repository {}.", repository.getName());

      // If several capabilities match, only the first one the iterator returns is enabled.
      CapabilityReference capabilityReference = references.iterator().next();
      capabilityRegistry.enable(capabilityReference.context().id());
    }
  }

  @Override
  public String getFirewallAuditTimestampAssetAttribute() {
    // Joins the prefix with the key, giving "firewall.audit.timestamp".
    return String.join(".", "firewall", AUDIT_TIMESTAMP);
  }
}
