/*
 * Contract for turning an outdated PGP configuration file into the current model, extending the
 * generic upgrader with a method that reads a file at an old version.
 */
package com.telralix.nexus.pgp.persist.upgrade;

import com.telralix.nexus.pgp.model.Configuration;

import java.io.File;
import java.io.IOException;

import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.ConfigurationUpgrader;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;

public interface PGPConfigurationUpgrader
    extends ConfigurationUpgrader<Configuration>
{
    /**
     * Implementations read the file at the given path and return it converted to the current
     * model.
     */
    Configuration loadOldConfiguration( File absolutePath )
        throws IOException, ConfigurationIsCorruptedException, UnsupportedConfigurationVersionException;
}
