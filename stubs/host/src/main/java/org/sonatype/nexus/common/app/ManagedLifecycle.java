/*
 * Stand-in for the host's lifecycle API: marks a component started by the server in the given phase.
 */
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedLifecycle
{
  Phase phase();

  /**
   * Phases in the order the server starts them.
   */
  enum Phase
  {
    OFF, KERNEL, STORAGE, RESTORE, UPGRADE, SCHEMAS, EVENTS, AUDIT, SECURITY, SERVICES, REPOSITORIES, TASKS,
    CAPABILITIES
  }
}
