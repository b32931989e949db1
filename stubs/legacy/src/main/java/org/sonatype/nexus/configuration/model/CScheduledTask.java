/*
 * Stand-in for the older host's configuration model: a scheduled task.
 */
package org.sonatype.nexus.configuration.model;

public class CScheduledTask
{
  private String type;

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }
}
