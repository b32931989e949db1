package com.telralix.nexus.migrationagent.firewall;

import com.telralix.nexus.migrationagent.repository.ChangeDetail;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Facade for interacting with the IQ: Server migration if available.
 */
public interface FirewallMigrationFacade
{
  /**
   * Lets the next getUnsupportedReason call compute its result again where an implementation
   * caches it. Call it after the IQ connection state changes, or a stale reason may still be
   * returned.
   */
  void clearUnsupportedReason();

  /**
   * @return message describing why audit and quarantine firewall capabilities are not supported
   */
  @Nullable
  String getUnsupportedReason();

  /**
   * @return true if the IQ: Audit capability is enabled for the given repo.
   */
  boolean isAuditEnabled(Repository repository);

  /**
   * If the repository is eligible for migration adds repository attributes that can be used to migrate this repository
   * from S1 to S2, otherwise no changes are done.
   *
   * @param configuration to be stored for migration processing
   * @param repository    to be checked for configuration
   */
  void maybeAddRepositoryAttributes(Map<String, Object> configuration, Repository repository);

  /**
   * Creates an unspecified context object that should be passed to following calls to
   * {@link FirewallMigrationFacade#maybeAddItemAttributes(ChangeDetail, Repository, StorageFileItem, Object)}
   * for the same migration task.
   */
  Object createItemMigrationContext(Repository repository);

  /**
   * If the repository is eligible for migration adds item attributes that can be used to migrate this item from S1
   * to S2 (like components and audits).
   *
   * @param changeDetail                  to be enriched with attributes
   * @param repository                    being migrated
   * @param item                          of the repository being migrated
   * @param unspecifiedItemMigrationState state required for migration processing
   */
  void maybeAddItemAttributes(ChangeDetail changeDetail,
                              Repository repository,
                              StorageFileItem item,
                              Object unspecifiedItemMigrationState);
}
