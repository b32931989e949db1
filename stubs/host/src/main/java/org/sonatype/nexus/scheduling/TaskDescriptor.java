/*
 * Stand-in for the host's scheduler API: describes a task type a plugin offers.
 */
package org.sonatype.nexus.scheduling;

public interface TaskDescriptor
{
  String getId();

  /**
   * Whether tasks of this type are shown to (and exported for) users.
   */
  boolean isExposed();
}
