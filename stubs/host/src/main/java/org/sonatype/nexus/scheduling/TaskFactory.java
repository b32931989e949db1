/*
 * Stand-in for the host's scheduler API: the task types the plugins provide as beans; makes a fresh task
 * instance of a type (a prototype bean) for each run.
 */
package org.sonatype.nexus.scheduling;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskFactory
{
  private final List<TaskDescriptor> descriptors;

  private final BeanFactory beanFactory;

  public TaskFactory(final List<TaskDescriptor> descriptors, final BeanFactory beanFactory) {
    this.descriptors = descriptors;
    this.beanFactory = beanFactory;
  }

  public List<TaskDescriptor> getDescriptors() {
    return descriptors;
  }

  /**
   * The descriptor of the type, null when no plugin offers it.
   */
  public TaskDescriptor findDescriptor(final String typeId) {
    return descriptors.stream().filter(d -> d.getId().equals(typeId)).findFirst().orElse(null);
  }

  /**
   * A new task of the configuration's type, configured with it.
   */
  public Task create(final TaskConfiguration configuration) {
    TaskDescriptor descriptor = findDescriptor(configuration.getTypeId());
    if (descriptor == null) {
      throw new IllegalArgumentException("Unknown task type " + configuration.getTypeId());
    }
    Task task = beanFactory.getBean(descriptor.getType());
    task.configure(configuration);
    return task;
  }
}
