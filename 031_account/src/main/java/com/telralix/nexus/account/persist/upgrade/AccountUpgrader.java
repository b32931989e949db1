package com.telralix.nexus.account.persist.upgrade;

import java.io.File;
import java.io.IOException;

import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * Upgrades the account settings from the one version given as its hint to the next.
 */
public interface AccountUpgrader
{
    /**
     * Reads the file with the model of this upgrader's version.
     */
    Object loadConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException;

    /**
     * Replaces the message's configuration and model version with those of the next version.
     */
    void upgrade( UpgradeMessage message );
}
