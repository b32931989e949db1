/*
 * Declares how a staging configuration file, possibly written in an older model version, is turned
 * into the current Configuration model.
 */
package com.telralix.nexus.staging.persist.upgrade;

import com.telralix.nexus.staging.persist.model.Configuration;

import java.io.File;
import java.io.IOException;

import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.ConfigurationUpgrader;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;

public interface StagingConfigurationUpgrader
    extends ConfigurationUpgrader<Configuration>
{
    /**
     * Reads the given file and returns it as the current model. Failures surface as I/O,
     * corrupted-file or unsupported-version exceptions.
     */
    Configuration loadOldConfiguration( File configurationFile )
        throws IOException, ConfigurationIsCorruptedException, UnsupportedConfigurationVersionException;
}
