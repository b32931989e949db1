/*
 * Stand-in for the older host's proxy API: remote connection settings that fall back to their
 * parent settings (those of the server) for values not set here.
 */
package org.sonatype.nexus.proxy.storage.remote;

import java.util.HashMap;
import java.util.Map;

public class DefaultRemoteStorageContext
    implements RemoteStorageContext
{
  private final RemoteStorageContext parent;

  private final Map<String, Object> values = new HashMap<>();

  private long lastChanged = System.currentTimeMillis();

  public DefaultRemoteStorageContext(final RemoteStorageContext parent) {
    this.parent = parent;
  }

  /**
   * The later of this context's and the parent's last change.
   */
  @Override
  public synchronized long getLastChanged() {
    return parent != null ? Math.max(lastChanged, parent.getLastChanged()) : lastChanged;
  }

  @Override
  public synchronized Object getContextObject(final String key) {
    if (values.containsKey(key)) {
      return values.get(key);
    }
    return parent != null ? parent.getContextObject(key) : null;
  }

  @Override
  public synchronized void putContextObject(final String key, final Object value) {
    values.put(key, value);
    lastChanged = System.currentTimeMillis();
  }
}
