/*
 * Filters Quartz job detail records in a Spring Batch step. Each record's stored job data is
 * deserialized and checked by the filtering helpers, and a JobDataMap is also checked for the H2
 * backup task type. A dropped record's job name is stored in a shared helper so that later trigger
 * processing can drop triggers for that job. The content migration flag is injected from a job
 * parameter through the setter.
 */
package com.telralix.nexus.db.migrator.processor.h2topostgres;

import com.telralix.nexus.db.migrator.entity.QuartzJobDetailEntity;
import com.telralix.nexus.db.migrator.utils.ConvertUtils;
import com.telralix.nexus.db.migrator.utils.QuartzFilterUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobDataMap;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Value;

/**
 * Class of Item processor that process and filters out {@link QuartzJobDetailEntity} record
 */
@Slf4j
public class QuartzJobDetailH2ToPostgresProcessor implements ItemProcessor<QuartzJobDetailEntity, QuartzJobDetailEntity> {

  private static final String H2_BACKUP_TASK_ID = "h2.backup.task";
  private static final String TYPE_ID_ATTRIBUTE = ".typeId";

  private boolean contentMigration;

  @Override
  public QuartzJobDetailEntity process(QuartzJobDetailEntity item) throws Exception {
    // The job data bytes may deserialize to a JobDataMap, a plain Map, or some other object, and
    // any other object is never filtered.
    Object jobData = ConvertUtils.convertBytesToObject(item.getJobData());

    boolean shouldBeFiltered = false;

    if (jobData instanceof JobDataMap) {
      JobDataMap jobDataMap = (JobDataMap) jobData;
      shouldBeFiltered = QuartzFilterUtils.containsFilteredRepository(jobDataMap) ||
          QuartzFilterUtils.shouldTaskBeSkipped(jobDataMap, contentMigration) ||
          isH2BackupTask(jobDataMap);
    } else if (jobData instanceof Map) {
      // Plain maps skip the backup-task check, because that check uses JobDataMap.getString.
      Map<String, String> jobDataMap = (Map<String, String>) jobData;
      shouldBeFiltered = QuartzFilterUtils.containsFilteredRepository(jobDataMap) ||
          QuartzFilterUtils.shouldTaskBeSkipped(jobDataMap, contentMigration);
    }

    if (shouldBeFiltered) {
      log.info("Filtered QuartzJobDetail record {}", item.getDescription());
      QuartzFilterUtils.addFilteredJobName(item.getJobName());
      // Returning null tells Spring Batch to leave this item out of the write.
      return null;
    }

    return item;
  }

  private boolean isH2BackupTask(JobDataMap jobDataMap) {
    return H2_BACKUP_TASK_ID.equals(jobDataMap.getString(TYPE_ID_ATTRIBUTE));
  }

  /**
   * The parameter key is the configured constant with a leading "-".
   */
  @Value("#{jobParameters['-' + T(com.telralix.nexus.db.migrator.config.Constants).JOB_PARAMETER_CONTENT_MIGRATION]}")
  public void setContentMigration(boolean contentMigration) {
    this.contentMigration = contentMigration;
  }
}
