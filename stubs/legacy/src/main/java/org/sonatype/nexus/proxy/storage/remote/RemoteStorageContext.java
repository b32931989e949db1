/*
 * Stand-in for the older host's proxy API: the remote connection settings of a proxy repository
 * (or the global ones), with the time they last changed.
 */
package org.sonatype.nexus.proxy.storage.remote;

public interface RemoteStorageContext
{
  /**
   * When the settings last changed, in milliseconds; clients built from older settings are rebuilt.
   */
  long getLastChanged();

  /**
   * A value of these settings, looked up in the parent settings when not set here.
   */
  Object getContextObject(String key);

  /**
   * Sets a value and marks the settings changed.
   */
  void putContextObject(String key, Object value);
}
