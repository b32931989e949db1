package com.telralix.nexus.db.migrator.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Quartz trigger row, tied to its job by job name and group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuartzTriggerEntity {
  private String triggerName;
  private String triggerGroup;
  private String jobName;
  private String jobGroup;
  private String description;
}
