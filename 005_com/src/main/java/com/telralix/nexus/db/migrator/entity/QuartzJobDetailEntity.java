package com.telralix.nexus.db.migrator.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Quartz job detail row; jobData holds the serialized job data map.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuartzJobDetailEntity {
  private String jobName;
  private String jobGroup;
  private String description;
  private String jobClassName;
  private byte[] jobData;
}
