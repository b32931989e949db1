/*
 * Declares the plugin's identity as an eagerly created singleton, handing a fixed group id and an
 * artifact id built from the shared prefix to the base identity.
 */
package com.telralix.nexus.plugins.configurationbackup;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Configuration Backup Plugin.
 */
@Named
@EagerSingleton
public class ConfigurationBackupPlugin
    extends PluginIdentity
{
    @NonNls
    public static final String ID_PREFIX = "configuration-backup";

    @NonNls
    public static final String GROUP_ID = "com.telralix.nexus.plugins";

    @NonNls
    public static final String ARTIFACT_ID = "nexus-" + ID_PREFIX + "-plugin";

    @Inject
    public ConfigurationBackupPlugin()
        throws Exception
    {
        super(GROUP_ID, ARTIFACT_ID);
    }
}
