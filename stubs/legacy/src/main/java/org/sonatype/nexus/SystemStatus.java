/*
 * Stand-in for the older host: the state of the server, one per status source.
 */
package org.sonatype.nexus;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SystemStatus
{
  private static final Map<Object, SystemStatus> STATUSES = Collections.synchronizedMap(new WeakHashMap<>());

  private volatile boolean nexusStarted;

  static SystemStatus of(final Object source) {
    return STATUSES.computeIfAbsent(source, s -> new SystemStatus());
  }

  public boolean isNexusStarted() {
    return nexusStarted;
  }

  public void setNexusStarted(final boolean nexusStarted) {
    this.nexusStarted = nexusStarted;
  }
}
