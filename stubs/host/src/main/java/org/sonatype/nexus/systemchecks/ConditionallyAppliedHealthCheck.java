/*
 * Stand-in for the host's health check base: a check that applies only where shouldApply() holds (others are
 * not registered).
 */
package org.sonatype.nexus.systemchecks;

import com.codahale.metrics.health.HealthCheck;

public abstract class ConditionallyAppliedHealthCheck
    extends HealthCheck
{
  public abstract boolean shouldApply();
}
