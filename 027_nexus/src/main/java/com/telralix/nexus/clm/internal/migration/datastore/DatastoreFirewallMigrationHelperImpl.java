/*
 * Applies firewall migration to the content datastore: the repository's "firewall" attributes live
 * on its ContentFacet, and per-asset audit timestamps and quarantine statuses go to asset
 * attribute storage. Assets of formats the auditability check rejects are skipped, and values that
 * cannot be parsed are logged at debug and dropped, so one bad asset does not stop the migration.
 */
package com.telralix.nexus.clm.internal.migration.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsUpdater;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage;
import com.telralix.nexus.clm.internal.datastore.IsAssetAuditable;
import com.telralix.nexus.clm.internal.migration.AbstractFirewallMigrationHelperImpl;
import com.telralix.nexus.clm.migration.datastore.DatastoreFirewallMigrationHelper;

import java.util.Map;

import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Default {@link DatastoreFirewallMigrationHelper} implementation.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class DatastoreFirewallMigrationHelperImpl
    extends AbstractFirewallMigrationHelperImpl
    implements DatastoreFirewallMigrationHelper
{
  private final AssetAttributeStorage assetAttributeStorage;

  private final IsAssetAuditable isAssetAuditable;

  @Autowired
  public DatastoreFirewallMigrationHelperImpl(
      final DeploymentAccess deploymentAccess,
      final CapabilityRegistry capabilityRegistry,
      final RestClientProvider restClientProvider,
      final ClmConnector clmConnector,
      final FirewallIgnorePatternsUpdater ignorePatternsUpdater,
      final RepositoryAttributeStorage repositoryAttributeStorage,
      final AssetAttributeStorage assetAttributeStorage,
      final IsAssetAuditable isAssetAuditable)
  {
    super(deploymentAccess, capabilityRegistry, restClientProvider, clmConnector, ignorePatternsUpdater,
        repositoryAttributeStorage);
    this.assetAttributeStorage = assetAttributeStorage;
    this.isAssetAuditable = isAssetAuditable;
  }

  @Override
  public void ingestAssetAttributes(final Repository repository, final Asset asset, final Map<String, Object> attributes) {
    // The auditability check receives the repository's format value together with the asset, so
    // assets it rejects keep no firewall data.
    if (isAssetAuditable.test(repository.getFormat().getValue(), asset)) {
      // Expects a decimal string of epoch-style digits, for example "1600000000000", which
      // parseLong turns into a long.
      String timestamp = (String) attributes.get(AUDIT_TIMESTAMP);
      if (timestamp != null) {
        try {
          assetAttributeStorage.setAuditTimestamp(repository, asset, Long.parseLong(timestamp));
        }
        catch (IllegalArgumentException e) {
          log.debug("Unknown audit timestamp {} for asset {}", timestamp, asset.path(), e);
        }
      }

      String statusName = (String) attributes.get(QUARANTINE_STATUS);
      if (statusName != null) {
        try {
          // valueOf needs the exact enum constant name; any other spelling, including a change in
          // letter case, throws IllegalArgumentException.
          assetAttributeStorage.setQuarantineStatus(repository, asset, QuarantineStatus.valueOf(statusName), null);
        }
        catch (IllegalArgumentException e) {
          log.debug("Unknown quarantine status {} for asset {}", statusName, asset.path(), e);
        }
      }
    }
  }

  @Override
  protected NestedAttributesMap getFirewallAttributes(final Repository repository) {
    // This is the map cloneRepositoryHistory reads the old manager and repository IDs from.
    return repository.facet(ContentFacet.class).attributes("firewall");
  }

  @Override
  public void recordRepositoryFirewallAttributes(
      final Repository repository,
      final Map<String, Object> iqAttributes)
  {
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    // The whole attribute map is fetched because ingestRepositoryAttributes writes into its
    // "firewall" child.
    NestedAttributesMap attributes = contentFacet.attributes();
    ingestRepositoryAttributes(repository.getName(), attributes, iqAttributes);
    // Only the "firewall" entry is passed back to the facet, leaving the repository's other
    // attributes alone.
    contentFacet.withAttribute("firewall", attributes.get("firewall"));
  }
}
