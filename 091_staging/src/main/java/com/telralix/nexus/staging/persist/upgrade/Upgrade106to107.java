/*
 * Parses a staging configuration file written in the 1.0.6 model and converts it to the 1.0.7
 * model. loadConfiguration reads the file with the 1.0.6 XPP3 reader. upgrade takes that parsed
 * object back from the UpgradeMessage, converts it with BasicVersionUpgrade, and rewrites
 * deprecated role ids in each profile's notification role lists. It then stores the new
 * configuration and version "1.0.7" on the message. upgrade casts the message's configuration to
 * the 1.0.6 type, so it must receive what loadConfiguration produced.
 */
package com.telralix.nexus.staging.persist.upgrade;

import com.telralix.nexus.staging.persist.model.v1_0_6.Configuration;
import com.telralix.nexus.staging.persist.model.v1_0_6.io.xpp3.NexusStagingXpp3Reader;
import com.telralix.nexus.staging.persist.model.v1_0_7.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_7.upgrade.BasicVersionUpgrade;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;
import org.sonatype.nexus.configuration.security.upgrade.SecurityData204Upgrade;

/**
 * Registered under the hint "1.0.6", the model version this class reads.
 */
@Component( role = StagingUpgrader.class, hint = "1.0.6" )
public class Upgrade106to107
    extends AbstractLogEnabled
    implements StagingUpgrader
{

    public Object loadConfiguration( File configuration )
        throws IOException,
            ConfigurationIsCorruptedException
    {
        // Starts as null so the finally block only closes a reader that was actually opened; if
        // the constructor fails, its IOException propagates with nothing to close.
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
            // A parse error is reported with the file's absolute path; plain IOExceptions pass
            // through unwrapped.
            throw new ConfigurationIsCorruptedException( configuration.getAbsolutePath(), e );
        }
        finally
        {
            if ( fr != null )
            {
                // Closing in finally releases the file whether parsing succeeded or failed.
                fr.close();
            }
        }

        return config;
    }

    public void upgrade( UpgradeMessage msg )
    {
        // A configuration of any other type makes this cast throw ClassCastException.
        Configuration oldc = (Configuration) msg.getConfiguration();

        // Overriding the per-profile step lets the generated conversion copy each profile first,
        // after which its three notification role lists are updated in place.
        BasicVersionUpgrade upgrader = new BasicVersionUpgrade()
        {
            public CProfile upgradeCProfile( com.telralix.nexus.staging.persist.model.v1_0_6.CProfile cProfile )
            {
                CProfile newP = super.upgradeCProfile( cProfile );

                // replace deprecated role ids in the notification role lists
                SecurityData204Upgrade.updateDeprecatedRoles( newP.getDropNotifyRoles() );
                SecurityData204Upgrade.updateDeprecatedRoles( newP.getFinishNotifyRoles() );
                SecurityData204Upgrade.updateDeprecatedRoles( newP.getPromotionNotifyRoles() );

                return newP;
            }
        };

        com.telralix.nexus.staging.persist.model.v1_0_7.Configuration newc = upgrader.upgradeConfiguration( oldc );

        // Both the new model and the message carry "1.0.7": the model records its own version, the
        // message reports the version reached.
        newc.setVersion( "1.0.7" );

        msg.setModelVersion( "1.0.7" );

        msg.setConfiguration( newc );
    }

}
