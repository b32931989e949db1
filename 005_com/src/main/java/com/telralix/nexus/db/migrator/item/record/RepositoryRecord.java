package com.telralix.nexus.db.migrator.item.record;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Repository configuration as read from the source, attributes parsed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepositoryRecord {
  private String name;
  private String recipeName;
  private Map<String, Object> attributes;
}
