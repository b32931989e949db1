/*
 * Bundles task transfer objects as one configuration item of type TYPE_ID and maps them to and
 * from TaskConfigurationXO.PseudoTaskConfiguration pairs of task settings and schedule. Both
 * directions go element by element through TaskConfigurationXO in list order.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

public class TaskConfigurationListXO
        implements ConfigurationXO
{
  public static final String TYPE_ID = "task_list";

  /**
   * Starts empty so addTaskConfigurationXO can append at once, and the setter stores the passed
   * list by reference.
   */
  private List<TaskConfigurationXO> taskConfigurationXOs = new ArrayList<>();

  public List<TaskConfigurationXO> getTaskConfigurationXOs() {
    return taskConfigurationXOs;
  }

  public void setTaskConfigurationXO(List<TaskConfigurationXO> taskConfigurationXOs) {
    this.taskConfigurationXOs = taskConfigurationXOs;
  }

  public void addTaskConfigurationXO(final TaskConfigurationXO taskConfigurationXO) {
    taskConfigurationXOs.add(taskConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final TaskConfigurationListXO that = (TaskConfigurationListXO) o;
    return Objects.equals(getTaskConfigurationXOs(), that.getTaskConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getTaskConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * An element whose schedule type is now, or is not recognised, comes back with a null schedule,
   * so the result may hold pairs without one.
   */
  public List<TaskConfigurationXO.PseudoTaskConfiguration> toConfiguration() {
    final List<TaskConfigurationXO.PseudoTaskConfiguration> configurations = new ArrayList<>();

    taskConfigurationXOs.forEach(taskConfigurationXO ->
            configurations.add(taskConfigurationXO.toConfiguration()));

    return configurations;
  }

  /**
   * Each input pair needs a non-null schedule, because TaskConfigurationXO.from calls asMap on it.
   */
  public static TaskConfigurationListXO from(final List<TaskConfigurationXO.PseudoTaskConfiguration> configurations) {
    TaskConfigurationListXO listXO = new TaskConfigurationListXO();

    configurations.forEach(configuration ->
            listXO.addTaskConfigurationXO(TaskConfigurationXO.from(configuration)));

    return listXO;
  }
}
