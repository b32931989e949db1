package com.telralix.nexus.common.configuration.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.cleanup.storage.CleanupPolicy;

/**
 * Model for {@link CleanupPolicy}: a named policy for a format with its criteria.
 */
public class CleanupPolicyConfigurationXO
{
  private String name;

  private String notes;

  private String format;

  private String mode;

  private Map<String, String> criteria = new HashMap<>();

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(final String notes) {
    this.notes = notes;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(final String mode) {
    this.mode = mode;
  }

  public Map<String, String> getCriteria() {
    return criteria;
  }

  public void setCriteria(final Map<String, String> criteria) {
    this.criteria = criteria;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final CleanupPolicyConfigurationXO that = (CleanupPolicyConfigurationXO) o;
    return Objects.equals(getName(), that.getName()) &&
        Objects.equals(getNotes(), that.getNotes()) &&
        Objects.equals(getFormat(), that.getFormat()) &&
        Objects.equals(getMode(), that.getMode()) &&
        Objects.equals(getCriteria(), that.getCriteria());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), getNotes(), getFormat(), getMode(), getCriteria());
  }

  public CleanupPolicy toConfiguration() {
    CleanupPolicy policy = new CleanupPolicy();
    policy.setName(getName());
    policy.setNotes(getNotes());
    policy.setFormat(getFormat());
    policy.setMode(getMode());
    policy.setCriteria(getCriteria() == null ? new HashMap<>() : new HashMap<>(getCriteria()));
    return policy;
  }

  public static CleanupPolicyConfigurationXO from(final CleanupPolicy policy) {
    CleanupPolicyConfigurationXO xo = new CleanupPolicyConfigurationXO();
    xo.setName(policy.getName());
    xo.setNotes(policy.getNotes());
    xo.setFormat(policy.getFormat());
    xo.setMode(policy.getMode());
    xo.setCriteria(new HashMap<>(policy.getCriteria()));
    return xo;
  }
}
