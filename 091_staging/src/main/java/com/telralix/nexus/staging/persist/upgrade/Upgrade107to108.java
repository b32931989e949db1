/*
 * Parses a staging configuration file in the 1.0.7 model and converts it to the unversioned
 * current model, marked as version "1.0.8". loadConfiguration reads the file with the 1.0.7 XPP3
 * reader and wraps parse errors with the file's path. upgrade converts that object with the stock
 * BasicVersionUpgrade, with no per-profile changes, and puts the result and its version back on
 * the message.
 */
package com.telralix.nexus.staging.persist.upgrade;

import com.telralix.nexus.staging.persist.model.v1_0_7.Configuration;
import com.telralix.nexus.staging.persist.model.v1_0_7.io.xpp3.NexusStagingXpp3Reader;
import com.telralix.nexus.staging.persist.model.v1_0_8.upgrade.BasicVersionUpgrade;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * Upgrade from 1.0.7 to 1.0.8.
 */
@Component(role = StagingUpgrader.class, hint = "1.0.7")
public class Upgrade107to108
    extends AbstractLogEnabled
    implements StagingUpgrader
{

    @Override
    public Object loadConfiguration( File configuration )
        throws IOException, ConfigurationIsCorruptedException
    {
        // Null until the file opens, so the finally block closes only a real reader.
        FileReader fr = null;
        Configuration config;

        try
        {
            fr = new FileReader( configuration );

            NexusStagingXpp3Reader reader = new NexusStagingXpp3Reader();

            config = reader.read( fr );

        }
        catch ( XmlPullParserException e )
        {
            throw new ConfigurationIsCorruptedException( configuration.getAbsolutePath(), e );
        }
        finally
        {
            if ( fr != null )
            {
                fr.close();
            }
        }

        return config;
    }

    @Override
    public void upgrade( UpgradeMessage msg )
    {
        // The message must hold the 1.0.7 object from loadConfiguration, or this cast fails.
        Configuration old = (Configuration) msg.getConfiguration();

        BasicVersionUpgrade upgrader = new BasicVersionUpgrade();

        // The target type is the unversioned model package, not a numbered one.
        com.telralix.nexus.staging.persist.model.Configuration newc = upgrader.upgradeConfiguration( old );

        newc.setVersion( "1.0.8" );

        msg.setModelVersion( "1.0.8" );

        msg.setConfiguration( newc );
    }

}
