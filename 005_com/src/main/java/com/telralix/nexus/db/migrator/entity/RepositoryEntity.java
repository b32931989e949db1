package com.telralix.nexus.db.migrator.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Repository configuration row as written to the target; attributes as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepositoryEntity {
  private String name;
  private String recipeName;
  private String attributes;
}
