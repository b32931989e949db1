/*
 * Stand-in for the host's scheduler API: a task run only by hand.
 */
package org.sonatype.nexus.scheduling.schedule;

public class Manual
    extends Schedule
{
  public Manual() {
    super("manual");
  }
}
