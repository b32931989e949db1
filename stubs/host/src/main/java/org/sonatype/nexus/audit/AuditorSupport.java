/*
 * Stand-in for the host's auditor base: records go to the "audit" logger, recording while it is on at info.
 * A record naming no initiator is given the current subject's (InitiatorProvider).
 */
package org.sonatype.nexus.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.ComponentSupport;

public abstract class AuditorSupport
    extends ComponentSupport
{
  private static final Logger auditLog = LoggerFactory.getLogger("audit");

  /** The initiator of a record that names none: the current subject. */
  private static final InitiatorProvider INITIATOR = new InitiatorProvider();

  protected boolean isRecording() {
    return auditLog.isInfoEnabled();
  }

  protected void record(final AuditData data) {
    if (data.getInitiator() == null) {
      data.setInitiator(INITIATOR.get());
    }
    auditLog.info("{}", data);
  }

  private final java.util.Map<Class<?>, String> types = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Names the audit type recorded for events of the class.
   */
  protected void registerType(final Class<?> type, final String name) {
    types.put(type, name);
  }

  /**
   * The audit type registered for the class (or its nearest registered superclass), else its simple name.
   */
  protected String type(final Class<?> type) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      String name = types.get(current);
      if (name != null) {
        return name;
      }
    }
    return type.getSimpleName();
  }

  /**
   * The value as an audit attribute: its string form, null for null.
   */
  protected String string(final Object value) {
    return value == null ? null : String.valueOf(value);
  }
}
