/*
 * Copies name and recipe name unchanged and serializes the attribute map back to JSON with the
 * shared mapper. It never returns null, so every record it receives is written, and serialization
 * errors fail the chunk.
 */
package com.telralix.nexus.db.migrator.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.db.migrator.entity.RepositoryEntity;
import com.telralix.nexus.db.migrator.item.record.RepositoryRecord;

import java.io.IOException;

/**
 * Maps a repository record to the row written to the target.
 */
public class RepositoryProcessor extends AbstractItemProcessor<RepositoryRecord, RepositoryEntity> {

  public RepositoryProcessor(ObjectMapper mapper) {
    super(mapper);
  }

  @Override
  public RepositoryEntity process(RepositoryRecord item) throws IOException {
    return RepositoryEntity
        .builder()
        .name(item.getName())
        .recipeName(item.getRecipeName())
        .attributes(convertObjectToString(item.getAttributes()))
        .build();
  }
}
