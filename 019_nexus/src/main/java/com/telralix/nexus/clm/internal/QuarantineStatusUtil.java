/*
 * Derives an item's quarantine status from three sources, the repository's quarantine-enabled
 * time, the item's local storage time and a cached status attribute on the item, and writes that
 * attribute back.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Single place to know quarantine status.
 *
 */
@Named
@Singleton
public class QuarantineStatusUtil
    extends ComponentSupport
{
  public static final String QUARANTINED_STATUS = "firewall-quarantine-status";

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public QuarantineStatusUtil(
      final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
  }

  /**
   * Checks run in order. No enable time for the repository gives ALLOW. An item stored before
   * quarantine was enabled gives ALLOW, e.g. enabled at 1000 and stored at 900. A missing status
   * attribute gives PENDING. Otherwise the attribute text is parsed as an enum name, which throws
   * for any other text.
   */
  public QuarantineStatus getQuarantineStatus(final StorageItem item) {
    Long quarantineEnableTime = repositoryAttributeStorage.getQuarantineEnabledTime(item.getRepositoryId());

    log.trace("Quarantine Enable Time {}", quarantineEnableTime);

    // check quarantine enabled for repository
    if (quarantineEnableTime == null) {
      return QuarantineStatus.ALLOW;
    }

    // check item is new enough that quarantine is enabled
    Long itemCreatedTime = item.getStoredLocally();
    log.trace("Item with path {} has Created Time {}, Quarantine Enable Time {}" , item.getPath(), itemCreatedTime, quarantineEnableTime);
    if (itemCreatedTime.longValue() < quarantineEnableTime.longValue()) {
      return QuarantineStatus.ALLOW;
    }

    // check status of quarantine from cached status
    String status = item.getRepositoryItemAttributes().get(QUARANTINED_STATUS);
    if (status == null) {
      return QuarantineStatus.PENDING;
    }
    return QuarantineStatus.valueOf(status);
  }

  public void setQuarantineStatus(final StorageItem item, final QuarantineStatus status) {
    Attributes repositoryAttributes = item.getRepositoryItemAttributes();
    // Stores the enum name, the exact form valueOf reads back in getQuarantineStatus.
    repositoryAttributes.put(QUARANTINED_STATUS, status.name());
  }

}
