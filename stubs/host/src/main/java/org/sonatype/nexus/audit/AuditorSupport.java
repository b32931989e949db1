/*
 * Stand-in for the host's auditor base: records go to the "audit" logger, recording while it is on at info.
 */
package org.sonatype.nexus.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.ComponentSupport;

public abstract class AuditorSupport
    extends ComponentSupport
{
  private static final Logger auditLog = LoggerFactory.getLogger("audit");

  protected boolean isRecording() {
    return auditLog.isInfoEnabled();
  }

  protected void record(final AuditData data) {
    auditLog.info("{}", data);
  }
}
