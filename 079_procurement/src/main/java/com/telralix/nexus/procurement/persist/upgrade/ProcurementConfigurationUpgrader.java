package com.telralix.nexus.procurement.persist.upgrade;

import com.telralix.nexus.procurement.persist.model.Configuration;

import java.io.File;
import java.io.IOException;

import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;

/**
 * Upgrader capable of loading and upgrading the procurement configuration.
 */
public interface ProcurementConfigurationUpgrader
{
    /**
     * Returns the effective configuration, undoctored but possibly upgraded from older versions.
     * 
     * @param configurationFile the configuration file to load
     * @return the desired, upgraded/migrated, but not version updated configuration instance.
     * @throws IOException
     * @throws ConfigurationIsCorruptedException
     * @throws UnsupportedConfigurationVersionException
     */
    Configuration loadOldConfiguration( File configurationFile ) throws IOException, ConfigurationIsCorruptedException,
        UnsupportedConfigurationVersionException;
}
