/*
 * Registers the health check task type with the scheduler under the id "healthcheck". It binds
 * that type to HealthCheckTask with a display name and an empty form-field array.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "healthcheck";

  @Autowired
  public HealthCheckTaskDescriptor() {
    // The empty FormField array gives this task type no form fields of its own.
    super(TYPE_ID, HealthCheckTask.class, "Check for new report availability", true, false, new FormField[0]);
  }
}
