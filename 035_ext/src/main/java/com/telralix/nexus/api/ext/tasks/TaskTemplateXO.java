package com.telralix.nexus.api.ext.tasks;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.annotations.ApiModelProperty;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptor;

/**
 * A task of a type as clients create or update it: the type, name, alerting, when it runs and its properties
 * (one per form field of the type).
 */
public class TaskTemplateXO
{
  @ApiModelProperty(value = "Task type id", required = true)
  private String type;

  @ApiModelProperty(value = "Task name", required = true)
  private String name;

  @ApiModelProperty("Whether the task runs on its schedule")
  private Boolean enabled = Boolean.TRUE;

  @ApiModelProperty("E-mail address notified of runs")
  private String alertEmail;

  @ApiModelProperty("Runs notified: FAILURE or SUCCESS_FAILURE")
  private String notificationCondition;

  @ApiModelProperty(value = "When the task runs", required = true)
  private FrequencyXO frequency;

  @ApiModelProperty("Task properties by form field id")
  private Map<String, String> properties = new LinkedHashMap<>();

  /**
   * The template of a task type, for the types that may be created by clients (exposed ones); null for others.
   * It runs by hand, and its properties hold the fields' initial values.
   */
  public static TaskTemplateXO toTaskTemplateXO(final TaskDescriptor descriptor) {
    if (!descriptor.isExposed()) {
      return null;
    }
    TaskTemplateXO template = new TaskTemplateXO();
    template.setType(descriptor.getId());
    template.setName(descriptor.getName());
    FrequencyXO frequency = new FrequencyXO();
    frequency.setSchedule(ScheduleEnum.MANUAL.getValue());
    template.setFrequency(frequency);
    for (FormField<?> field : descriptor.getFormFields()) {
      Object initial = field.getInitialValue();
      template.properties.put(field.getId(), initial == null ? null : initial.toString());
    }
    return template;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(final Boolean enabled) {
    this.enabled = enabled;
  }

  public String getAlertEmail() {
    return alertEmail;
  }

  public void setAlertEmail(final String alertEmail) {
    this.alertEmail = alertEmail;
  }

  public String getNotificationCondition() {
    return notificationCondition;
  }

  public void setNotificationCondition(final String notificationCondition) {
    this.notificationCondition = notificationCondition;
  }

  public FrequencyXO getFrequency() {
    return frequency;
  }

  public void setFrequency(final FrequencyXO frequency) {
    this.frequency = frequency;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final Map<String, String> properties) {
    this.properties = properties == null ? new LinkedHashMap<>() : properties;
  }
}
