/*
 * Reads only the version element of the file to pick the first upgrader, and has that upgrader
 * load the old model. It then keeps calling upgrade on an UpgradeMessage, each time looking up the
 * upgrader for the version the message now names, until none is registered. Each upgrader must
 * change the model version; one that leaves it unchanged is found again and runs without end.
 */
package com.telralix.nexus.account.persist.upgrade;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import com.telralix.nexus.account.persist.model.Configuration;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * Brings an account settings file of an older version to the current model, one version step at a
 * time, through the AccountUpgrader whose hint is the version at hand.
 */
@Component( role = AccountConfigurationUpgrader.class )
public class AccountConfigurationUpgrader
{
    @Requirement( role = AccountUpgrader.class )
    private Map<String, AccountUpgrader> upgraders;

    public Configuration loadOldConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException, UnsupportedConfigurationVersionException
    {
        String version;
        // The file is opened once just to read the version, and it is closed before the chosen
        // upgrader loads it again.
        try ( Reader reader = new FileReader( file ) )
        {
            Xpp3Dom element = Xpp3DomBuilder.build( reader ).getChild( "version" );
            version = element == null ? null : element.getValue();
        }
        catch ( XmlPullParserException e )
        {
            // Unparseable XML is reported as corrupted, with the file path; an IOException passes
            // through unchanged.
            throw new ConfigurationIsCorruptedException( file.getAbsolutePath(), e );
        }

        AccountUpgrader upgrader = upgraders.get( version );
        if ( upgrader == null )
        {
            throw new UnsupportedConfigurationVersionException( version, file.getAbsolutePath() );
        }
        UpgradeMessage message = new UpgradeMessage();
        message.setModelVersion( version );
        message.setConfiguration( upgrader.loadConfiguration( file ) );
        // For example, a file at 1.0.0 whose upgrader sets the version to 1.0.1, with nothing
        // registered under 1.0.1, runs exactly one step.
        while ( upgrader != null )
        {
            upgrader.upgrade( message );
            upgrader = upgraders.get( message.getModelVersion() );
        }
        // The last upgrader run must leave a current-model Configuration in the message, or this
        // cast fails.
        return (Configuration) message.getConfiguration();
    }
}
