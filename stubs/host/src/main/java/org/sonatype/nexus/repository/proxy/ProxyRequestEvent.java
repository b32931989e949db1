/*
 * Stand-in for the host's event: a proxy repository was asked for content (by a client, or by replication).
 */
package org.sonatype.nexus.repository.proxy;

public class ProxyRequestEvent
{
  private final String format;

  private final boolean replication;

  public ProxyRequestEvent(final String format, final boolean replication) {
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
