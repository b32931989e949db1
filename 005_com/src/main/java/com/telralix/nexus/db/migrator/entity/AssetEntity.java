package com.telralix.nexus.db.migrator.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asset row as written to the target; attributes as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssetEntity {
  private String repositoryName;
  private String format;
  private String name;
  private String attributes;
}
