/*
 * Stand-in for the host's event: a write to a hosted repository went over the usage limits; blocked, or let
 * through during the grace period.
 */
package org.sonatype.nexus.common.event;

public class HostedThrottledRequestEvent
{
  private final boolean blocked;

  public HostedThrottledRequestEvent(final boolean blocked) {
    this.blocked = blocked;
  }

  public boolean isBlocked() {
    return blocked;
  }
}
