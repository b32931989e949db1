/*
 * Registers the content usage aggregation task with the task framework. The single descriptor
 * binds the task's TASK_ID to ContentUsageAggregationTask and its display name, so scheduled runs
 * under that id are resolved to this class.
 */
package com.telralix.analytics.internal.contentusage;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The content usage aggregation task: neither shown nor created by users.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageAggregationTaskDescriptor
    extends TaskDescriptorSupport
{
  public ContentUsageAggregationTaskDescriptor() {
    super(ContentUsageAggregationTask.TASK_ID, ContentUsageAggregationTask.class, "Content usage metrics aggregation",
        false, false);
  }
}
