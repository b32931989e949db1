/*
 * Stand-in for the older host's lifecycle: marks a component the host starts in the given phase
 * (phases start in declaration order and stop in reverse).
 */
package org.sonatype.nexus.common.app;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedLifecycle
{
  Phase phase();

  enum Phase
  {
    OFF, KERNEL, STORAGE, RESTORE, UPGRADE, SCHEMAS, EVENTS, SECURITY, SERVICES, CAPABILITIES, TASKS
  }
}
