/*
 * Registers the audit task type with the scheduler under RepositoryAuditTask.TASK_TYPE, gives it a
 * display name, and keeps it out of the list of exposed tasks.
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;

/**
 * Descriptor for {@link RepositoryAuditTask}.
 * 
 */
@Named("RepositoryAuditTaskDescriptor")
@Singleton
public class RepositoryAuditTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{
  @Override
  public String getId() {
    return RepositoryAuditTask.TASK_TYPE;
  }

  @Override
  public String getName() {
    return "Audit components in repository";
  }

  @Override
  public boolean isExposed() {
    return false;
  }
}
