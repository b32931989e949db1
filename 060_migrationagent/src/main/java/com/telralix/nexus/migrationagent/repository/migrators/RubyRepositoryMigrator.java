/*
 * Copies each Ruby gems file as an asset named by its storage path, with no component. Before
 * extraction, the filter drops items flagged group-local-only. The asset's remaining details are
 * filled in by the inherited extractAsset.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.telralix.nexus.migrationagent.repository.AssetDetail;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.StorageItemFilter;
import com.telralix.nexus.migrationagent.repository.WalkingRepositoryMigrator;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.uid.IsGroupLocalOnlyAttribute;

/**
 * Ruby repository migrator that extracts assets only, without components.
 */
@Named("rubygems")
public class RubyRepositoryMigrator
    extends WalkingRepositoryMigrator
{
  /**
   * A class-specific logger, used here only for trace output of each extracted path.
   */
  private static Logger log = LoggerFactory.getLogger(RubyRepositoryMigrator.class);

  @Override
  protected void extract(final ChangeDetail change, final StorageFileItem file) throws Exception {
    // only the asset is extracted, no component is set

    log.trace("extract ruby item {}", file.getPath());
    AssetDetail assetDetail = new AssetDetail();
    assetDetail.setName(file.getPath());
    extractAsset(assetDetail, file);
    change.setAsset(assetDetail);
  }

  @Override
  protected StorageItemFilter createItemFilter() {
    return new StorageItemFilter() {
      @Override
      public boolean accept(final StorageItem item) {
        // Only the group-local-only flag is checked; every other item passes, whatever its path.
        return !item.getRepositoryItemUid().getBooleanAttributeValue(IsGroupLocalOnlyAttribute.class);
      }
    };
  }
}
