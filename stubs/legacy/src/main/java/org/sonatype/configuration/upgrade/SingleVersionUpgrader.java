/*
 * Stand-in for the older host's configuration library: reads a settings file of one version and
 * upgrades its model to the next version.
 */
package org.sonatype.configuration.upgrade;

import java.io.File;
import java.io.IOException;

public interface SingleVersionUpgrader
{
  Object loadConfiguration(File file) throws IOException, ConfigurationIsCorruptedException;

  /**
   * Replaces the message's model with the upgraded one and sets its new version.
   */
  void upgrade(UpgradeMessage message) throws ConfigurationIsCorruptedException;
}
