/*
 * Upgrade step registered for stored version 1.0.0 of the account configuration. loadConfiguration
 * parses the file with the 1.0.0 model reader. upgrade takes that old model from the
 * UpgradeMessage, converts it to the current model, rewrites deprecated default role ids in place,
 * and marks both the model and the message as 1.0.1. A parse error becomes
 * ConfigurationIsCorruptedException carrying the file's absolute path.
 */
package com.telralix.nexus.account.persist.upgrade;

import com.telralix.nexus.account.persist.model.v1_0_0.Configuration;
import com.telralix.nexus.account.persist.model.v1_0_0.io.xpp3.NexusAccountXpp3Reader;
import com.telralix.nexus.account.persist.model.v1_0_1.upgrade.BasicVersionUpgrade;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;
import org.sonatype.nexus.configuration.security.upgrade.SecurityData204Upgrade;

@Component( role = AccountUpgrader.class, hint = "1.0.0" )
public class Upgrade100to101
    implements AccountUpgrader
{

    @Override
    public Object loadConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException
    {
        FileReader fr = null;

        try
        {
            fr = new FileReader( file );

            NexusAccountXpp3Reader reader = new NexusAccountXpp3Reader();

            return reader.read( fr );
        }
        catch ( XmlPullParserException e )
        {
            throw new ConfigurationIsCorruptedException( file.getAbsolutePath(), e );
        }
        finally
        {
            if ( fr != null )
            {
                // An IOException from close leaves the method, as the signature declares.
                fr.close();
            }
        }
    }

    @Override
    public void upgrade( UpgradeMessage message )
    {
        Configuration oldConfiguration = (Configuration) message.getConfiguration();

        // The anonymous subclass hooks into the converter so that the role rewrite runs on the
        // converted default roles before the result is returned.
        BasicVersionUpgrade upgrader = new BasicVersionUpgrade()
        {
            @Override
            public com.telralix.nexus.account.persist.model.Configuration upgradeConfiguration( Configuration configuration )
            {
                com.telralix.nexus.account.persist.model.Configuration upgraded = super
                    .upgradeConfiguration( configuration );

                // will convert data in place
                SecurityData204Upgrade.updateDeprecatedRoles( upgraded.getDefaultRoles() );

                return upgraded;
            }
        };
        
        com.telralix.nexus.account.persist.model.Configuration newConfiguration = upgrader
            .upgradeConfiguration( oldConfiguration );

        // Set here so the upgraded model carries the version string that
        // DefaultAccountConfiguration checks for.
        newConfiguration.setVersion( "1.0.1" );

        // The message gets the new model version and configuration together for the caller.
        message.setModelVersion( "1.0.1" );
        message.setConfiguration( newConfiguration );
    }

}
