/*
 * Stand-in for the host's event: a proxy repository served content from its cache.
 */
package org.sonatype.nexus.repository.proxy;

public class ProxyCacheHitEvent
{
  private final String format;

  private final boolean replication;

  public ProxyCacheHitEvent(final String format, final boolean replication) {
    this.format = format;
    this.replication = replication;
  }

  public String getFormat() {
    return format;
  }

  public boolean isReplication() {
    return replication;
  }
}
