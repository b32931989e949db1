/*
 * Filled by the asset step's row mapper in MigrationJobConfiguration, which parses the attributes
 * JSON into a map; a null column gives an empty map.
 */
package com.telralix.nexus.db.migrator.item.record.content;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asset as read from the source, attributes parsed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssetRecord {
  private String repositoryName;
  private String format;
  private String name;
  private Map<String, Object> attributes;
}
