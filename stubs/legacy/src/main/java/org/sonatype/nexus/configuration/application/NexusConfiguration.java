/*
 * Stand-in for the older host's configuration: the server's settings.
 */
package org.sonatype.nexus.configuration.application;

import java.io.File;

import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import java.io.IOException;

public interface NexusConfiguration
    extends ApplicationConfiguration
{
  /**
   * The id of the user that unauthenticated calls run as.
   */
  String getAnonymousUsername();

  File getTemporaryDirectory();

  /**
   * The remote connection settings (proxy, timeouts) all proxy repositories start from.
   */
  RemoteStorageContext getGlobalRemoteStorageContext();

  /**
   * Writes the current settings (with the changes made to the repositories) to the settings file.
   */
  void saveConfiguration() throws IOException;
}
