package com.telralix.nexus.db.migrator.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Realm configuration row: the enabled realm names as a JSON array.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RealmEntity {
  private String realmNames;
}
