/*
 * Stand-in for the host's scheduler API: a task's settings as string attributes (".id", ".typeId", ".name" and
 * the task's own keys).
 */
package org.sonatype.nexus.scheduling;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TaskConfiguration
{
  private static final String ID_KEY = ".id";

  private static final String TYPE_ID_KEY = ".typeId";

  private static final String NAME_KEY = ".name";

  private static final String ENABLED_KEY = ".enabled";

  private static final String VISIBLE_KEY = ".visible";

  private static final String EXPOSED_KEY = ".exposed";

  private static final String RECOVERABLE_KEY = ".recoverable";

  private static final String ALERT_EMAIL_KEY = ".alertEmail";

  private static final String NOTIFICATION_CONDITION_KEY = ".notificationCondition";

  private static final String LOG_STATE_KEY = ".logTaskState";

  private final Map<String, String> attributes = new HashMap<>();

  public String getId() {
    return getString(ID_KEY);
  }

  public void setId(final String id) {
    setString(ID_KEY, id);
  }

  public String getTypeId() {
    return getString(TYPE_ID_KEY);
  }

  public String getName() {
    return getString(NAME_KEY);
  }

  public void setTypeId(final String typeId) {
    setString(TYPE_ID_KEY, typeId);
  }

  public void setName(final String name) {
    setString(NAME_KEY, name);
  }

  /**
   * The name with the type, for log lines.
   */
  public String getTaskLogName() {
    return getName() + " (" + getTypeId() + ")";
  }

  public boolean isEnabled() {
    return getBoolean(ENABLED_KEY, true);
  }

  public void setEnabled(final Boolean enabled) {
    setBoolean(ENABLED_KEY, enabled == null || enabled);
  }

  public boolean isVisible() {
    return getBoolean(VISIBLE_KEY, true);
  }

  public void setVisible(final boolean visible) {
    setBoolean(VISIBLE_KEY, visible);
  }

  public boolean isExposed() {
    return getBoolean(EXPOSED_KEY, true);
  }

  public void setExposed(final boolean exposed) {
    setBoolean(EXPOSED_KEY, exposed);
  }

  public boolean isRecoverable() {
    return getBoolean(RECOVERABLE_KEY, false);
  }

  public void setRecoverable(final boolean recoverable) {
    setBoolean(RECOVERABLE_KEY, recoverable);
  }

  public boolean isLogTaskState() {
    return getBoolean(LOG_STATE_KEY, true);
  }

  public void setLogTaskState(final boolean logTaskState) {
    setBoolean(LOG_STATE_KEY, logTaskState);
  }

  public String getAlertEmail() {
    return getString(ALERT_EMAIL_KEY);
  }

  public void setAlertEmail(final String alertEmail) {
    setString(ALERT_EMAIL_KEY, alertEmail);
  }

  public String getNotificationCondition() {
    return getString(NOTIFICATION_CONDITION_KEY);
  }

  public void setNotificationCondition(final String notificationCondition) {
    setString(NOTIFICATION_CONDITION_KEY, notificationCondition);
  }

  /**
   * Copies every attribute of the other configuration over this one's.
   */
  public void apply(final TaskConfiguration other) {
    attributes.putAll(other.attributes);
  }

  public String getString(final String key) {
    return attributes.get(key);
  }

  public String getString(final String key, final String defaultValue) {
    return attributes.getOrDefault(key, defaultValue);
  }

  public Integer getInteger(final String key, final Integer defaultValue) {
    String value = attributes.get(key);
    return value == null || value.isBlank() ? defaultValue : Integer.valueOf(value.trim());
  }

  public void setInteger(final String key, final Integer value) {
    setString(key, value == null ? null : value.toString());
  }

  public Boolean getBoolean(final String key, final Boolean defaultValue) {
    String value = attributes.get(key);
    return value == null || value.isBlank() ? defaultValue : Boolean.valueOf(value.trim());
  }

  public void setBoolean(final String key, final Boolean value) {
    setString(key, value == null ? null : value.toString());
  }

  public Date getDate(final String key, final Date defaultValue) {
    String value = attributes.get(key);
    return value == null ? defaultValue : Date.from(Instant.parse(value));
  }

  public void setDate(final String key, final Date value) {
    setString(key, value == null ? null : value.toInstant().toString());
  }

  public void setString(final String key, final String value) {
    if (value == null) {
      attributes.remove(key);
    }
    else {
      attributes.put(key, value);
    }
  }

  public void addAll(final Map<String, String> values) {
    attributes.putAll(values);
  }

  public Map<String, String> asMap() {
    return new HashMap<>(attributes);
  }
}
