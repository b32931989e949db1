/*
 * Stand-in for the host's task logging: marks where a task class's log goes.
 */
package org.sonatype.nexus.logging.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaskLogging
{
  TaskLogType value();
}
