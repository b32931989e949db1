/*
 * Turns each asset record from the source into the asset entity written to the target: repository
 * name, format and name are copied as they are, and the attributes object goes through the
 * inherited convertObjectToString.
 */
package com.telralix.nexus.db.migrator.processor.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.db.migrator.entity.AssetEntity;
import com.telralix.nexus.db.migrator.item.record.content.AssetRecord;
import com.telralix.nexus.db.migrator.processor.AbstractItemProcessor;

import java.io.IOException;

/**
 * Maps an asset record to the row written to the target.
 */
public class AssetProcessor extends AbstractItemProcessor<AssetRecord, AssetEntity> {

  /**
   * Keeps no state of its own; the mapper is held by the base class.
   */
  public AssetProcessor(ObjectMapper mapper) {
    super(mapper);
  }

  @Override
  public AssetEntity process(AssetRecord item) throws IOException {
    return AssetEntity
        .builder()
        .repositoryName(item.getRepositoryName())
        .format(item.getFormat())
        .name(item.getName())
        .attributes(convertObjectToString(item.getAttributes()))
        .build();
  }
}
