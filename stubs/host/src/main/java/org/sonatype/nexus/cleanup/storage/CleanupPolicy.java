/*
 * Stand-in for the host's cleanup policy model: a named policy for a format, with its criteria.
 */
package org.sonatype.nexus.cleanup.storage;

import java.util.HashMap;
import java.util.Map;

public class CleanupPolicy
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
}
