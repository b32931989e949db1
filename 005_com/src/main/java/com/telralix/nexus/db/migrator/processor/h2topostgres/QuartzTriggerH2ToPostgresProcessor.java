/*
 * Drops Quartz trigger records whose job name was already marked as filtered during job detail
 * processing, so no trigger is carried over for a job that was left out. Every other trigger
 * passes through unchanged.
 */
package com.telralix.nexus.db.migrator.processor.h2topostgres;

import com.telralix.nexus.db.migrator.entity.QuartzTriggerEntity;
import com.telralix.nexus.db.migrator.utils.QuartzFilterUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.item.ItemProcessor;

/**
 * Class of Item processor that process and filters out {@link QuartzTriggerEntity} record
 */
@Slf4j
public class QuartzTriggerH2ToPostgresProcessor implements ItemProcessor<QuartzTriggerEntity, QuartzTriggerEntity> {

  @Override
  public QuartzTriggerEntity process(QuartzTriggerEntity item) {
    if (QuartzFilterUtils.isJobFiltered(item.getJobName())) {
      log.info("Filtered QuartzTrigger record {}", item.getDescription());
      return null;
    }
    return item;
  }
}
