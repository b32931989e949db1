package com.telralix.nexus.clm.migration.datastore;

import java.util.Map;

import com.telralix.nexus.clm.migration.FirewallMigrationHelper;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

/**
 * Firewall migration into the content data store: the firewall attributes of assets and repositories.
 */
public interface DatastoreFirewallMigrationHelper
    extends FirewallMigrationHelper
{
  void ingestAssetAttributes(Repository repository, Asset asset, Map<String, Object> attributes);

  void recordRepositoryFirewallAttributes(Repository repository, Map<String, Object> attributes);
}
