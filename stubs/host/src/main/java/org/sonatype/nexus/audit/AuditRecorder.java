/*
 * Stand-in for the host's audit recorder: records go to the "audit" logger, recording while it is on at info.
 * A record naming no initiator is given the current subject's (InitiatorProvider).
 */
package org.sonatype.nexus.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditRecorder
{
  private static final Logger auditLog = LoggerFactory.getLogger("audit");

  /** The initiator of a record that names none: the current subject. */
  private static final InitiatorProvider INITIATOR = new InitiatorProvider();

  public boolean isEnabled() {
    return auditLog.isInfoEnabled();
  }

  public void record(final AuditData data) {
    if (data.getInitiator() == null) {
      data.setInitiator(INITIATOR.get());
    }
    auditLog.info("{}", data);
  }
}
