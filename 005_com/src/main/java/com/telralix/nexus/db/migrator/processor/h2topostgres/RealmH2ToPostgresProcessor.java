/*
 * Removes unsupported realm names from a realm record. The stored name list is flattened to plain
 * names, and names in the skip list are removed. The number removed is logged, and a new record
 * holding the remaining names, serialized back to text, is returned.
 */
package com.telralix.nexus.db.migrator.processor.h2topostgres;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.db.migrator.config.Constants;
import com.telralix.nexus.db.migrator.entity.RealmEntity;
import com.telralix.nexus.db.migrator.processor.AbstractItemProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Processor for a {@link RealmEntity}. It deletes unsupported realms.
 */
@Slf4j
public class RealmH2ToPostgresProcessor extends AbstractItemProcessor<RealmEntity, RealmEntity> {

  public RealmH2ToPostgresProcessor(ObjectMapper mapper) {
    super(mapper);
  }

  @Override
  public RealmEntity process(RealmEntity item) throws IOException {
    // Flattens stored JSON array text, for example ["a","b"] to a,b. An empty array "[]" yields
    // no names.
    String realmNames = item.getRealmNames().replaceAll("[\\[\\]]", "").replace("\"", "");
    // The split list is copied into an ArrayList because Arrays.asList is fixed-size, and
    // removeAll on it would throw UnsupportedOperationException.
    List<String> realmsList = realmNames.isEmpty()
        ? new ArrayList<>()
        : new ArrayList<>((Arrays.asList(realmNames.split(","))));

    int originalSize = realmsList.size();
    // removeAll drops every occurrence. For example, a,x,x with x skipped gives originalSize 3 and
    // filteredSize 1, so 2 is logged.
    realmsList.removeAll(Constants.REALMS_TO_SKIP);
    int filteredSize = realmsList.size();
    int skippedRealmsNumber = originalSize - filteredSize;

    if (skippedRealmsNumber > 0) {
      log.info("{} Realms weren't migrated. {} realms are not supported", skippedRealmsNumber,
          Constants.REALMS_TO_SKIP);
    }

    // The new entity sets only realmNames, so no other field of the input item is carried over.
    return RealmEntity
        .builder()
        .realmNames(convertObjectToString(realmsList))
        .build();
  }
}
