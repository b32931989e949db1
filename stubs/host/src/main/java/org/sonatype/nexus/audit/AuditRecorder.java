/*
 * Stand-in for the host's audit recorder: records go to the "audit" logger, recording while it is on at info.
 */
package org.sonatype.nexus.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditRecorder
{
  private static final Logger auditLog = LoggerFactory.getLogger("audit");

  public boolean isEnabled() {
    return auditLog.isInfoEnabled();
  }

  public void record(final AuditData data) {
    auditLog.info("{}", data);
  }
}
