/*
 * Stand-in for the older host's configuration library: brings a settings file of an older
 * model version up to the current model.
 */
package org.sonatype.configuration.upgrade;

import java.io.File;
import java.io.IOException;

public interface ConfigurationUpgrader<E>
{
  E loadOldConfiguration(File file)
      throws IOException, ConfigurationIsCorruptedException, UnsupportedConfigurationVersionException;
}
