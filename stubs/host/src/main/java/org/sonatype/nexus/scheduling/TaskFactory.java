/*
 * Stand-in for the host's scheduler API: the task types the plugins provide as beans.
 */
package org.sonatype.nexus.scheduling;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TaskFactory
{
  private final List<TaskDescriptor> descriptors;

  public TaskFactory(final List<TaskDescriptor> descriptors) {
    this.descriptors = descriptors;
  }

  public List<TaskDescriptor> getDescriptors() {
    return descriptors;
  }
}
