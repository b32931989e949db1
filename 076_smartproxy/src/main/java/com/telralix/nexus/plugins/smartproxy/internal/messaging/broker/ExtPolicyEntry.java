/*
 * Destination policy entry whose extra setters take Time values and convert each to milliseconds
 * for the superclass setter. Only the GC timeout setter is marked as script accessible.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import javax.inject.Named;

import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.sisu.goodies.common.ScriptAccessible;
import org.sonatype.sisu.goodies.common.Time;

/**
 * {@link PolicyEntry} extensions.
 */
@Named
public class ExtPolicyEntry
    extends PolicyEntry
{
  @NonNls
  private static final Logger log = LoggerFactory.getLogger(ExtPolicyEntry.class);

  @ScriptAccessible
  public void setInactiveTimeoutBeforeGC(final Time time) {
    // For example, Time.days(1), as the factory uses, becomes 86,400,000 milliseconds.
    super.setInactiveTimoutBeforeGC(time.toMillis());
    log.debug("Inactive timeout before GC: {}", time);
  }

  public void setBlockedProducerWarningInterval(final Time time) {
    super.setBlockedProducerWarningInterval(time.toMillis());
    log.debug("Blocked producer warning interval: {}", time);
  }

  public void setExpireMessagesPeriod(final Time time) {
    super.setExpireMessagesPeriod(time.toMillis());
    log.debug("Expire messages period: {}", time);
  }
}
