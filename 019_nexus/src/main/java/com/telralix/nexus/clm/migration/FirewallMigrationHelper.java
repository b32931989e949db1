package com.telralix.nexus.clm.migration;

import com.telralix.nexus.clm.internal.FirewallTransactionQueue;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Utility methods for common firewall migration tasks.
 */
public interface FirewallMigrationHelper
{
  /**
   * @return true if CLM is configured
   */
  boolean isClmConfigured();

  /**
   * @return true if CLM is enabled
   */
  boolean isClmEnabled();

  /**
   * @return the reason why Firewall migration is unsupported, if applicable, or null if firewall migration is supported
   */
  @Nullable
  String getUnsupportedReason();

  /**
   * @return true if audit is enabled for given repository
   */
  boolean isAuditEnabled(Repository repository);

  /**
   * @return true if quarantine is enabled for given repository
   */
  boolean isQuarantineEnabled(Repository repository);

  /**
   * Extracts attributes to migrate for repository.
   */
  Map<String, Object> extractRepositoryAttributes(Repository repository);

  /**
   * Extracts attributes to migrate for storage item.
   */
  Map<String, Object> extractItemAttributes(StorageItem item, FirewallTransactionQueue transactionQueue);
}
