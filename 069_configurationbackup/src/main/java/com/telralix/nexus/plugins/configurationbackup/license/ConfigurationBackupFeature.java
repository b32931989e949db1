/*
 * Defines the licensing feature that the backup task verifies before each run. The component hint,
 * getId and the task's feature requirement all use ID, so changing that value in one place breaks
 * the lookup unless every use still agrees.
 */
package com.telralix.nexus.plugins.configurationbackup.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

@Component( role = Feature.class, hint = ConfigurationBackupFeature.ID )
public class ConfigurationBackupFeature
    extends AbstractFeature
{
    public static final String ID = "ConfigurationBackup";

    public static final String DESCRIPTION = "Configuration Backup Plugin";

    public static final String NAME = "Configuration Backup";

    public static final String SHORT_NAME = "CONFBKUP";

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String getShortName()
    {
        return SHORT_NAME;
    }

}
