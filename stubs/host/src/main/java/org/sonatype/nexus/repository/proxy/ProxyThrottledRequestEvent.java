/*
 * Stand-in for the host's event: a proxy repository's caching of new content went over the usage limits;
 * blocked, or let through during the grace period.
 */
package org.sonatype.nexus.repository.proxy;

public class ProxyThrottledRequestEvent
{
  private final boolean blocked;

  public ProxyThrottledRequestEvent(final boolean blocked) {
    this.blocked = blocked;
  }

  public boolean isBlocked() {
    return blocked;
  }
}
