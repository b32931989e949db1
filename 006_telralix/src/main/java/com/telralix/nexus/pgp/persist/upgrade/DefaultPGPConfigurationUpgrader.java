/*
 * Upgrades a PGP configuration file written at an older model version to the current one, 1.0.1.
 * loadOldConfiguration reads only the version element from the XML and looks up the injected
 * single-version upgrader for that version. It lets that upgrader parse the file, then keeps
 * applying the upgrader for whatever version the message holds until the version reaches 1.0.1.
 * Each upgrader must both load its own format and advance the message's version, so the chain
 * needs one upgrader for every intermediate version.
 */
package com.telralix.nexus.pgp.persist.upgrade;

import com.google.common.base.Preconditions;
import com.telralix.nexus.pgp.model.Configuration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

@Named
@Singleton
public class DefaultPGPConfigurationUpgrader
extends AbstractLogEnabled
implements PGPConfigurationUpgrader
{
    private final Map<String, PGPUpgrader> upgraders;

    private static final String LAST_MODEL_VERSION = "1.0.1";

    @Inject
    public DefaultPGPConfigurationUpgrader( final Map<String, PGPUpgrader> upgraders )
    {
        // The map must be non-null; with an empty map every old file ends as unsupported.
        this.upgraders = Preconditions.checkNotNull( upgraders );
    }

    public Configuration loadOldConfiguration( final File absolutePath )
        throws IOException, ConfigurationIsCorruptedException, UnsupportedConfigurationVersionException
    {
        String modelVersion = null;

        try ( Reader r = new FileReader( absolutePath ) )
        {
            Xpp3Dom dom = Xpp3DomBuilder.build( r );

            // Only the version text is taken here; the chosen upgrader parses the whole file
            // again.
            modelVersion = dom.getChild( "version" ).getValue();
        }
        catch ( final XmlPullParserException e )
        {
            throw new ConfigurationIsCorruptedException( absolutePath.getAbsolutePath(), e );
        }

        // A file already at 1.0.1 is rejected as corrupted, so callers must pass only files known
        // to be older.
        if ( LAST_MODEL_VERSION.equals( modelVersion ) )
        {
            // you should not use this method for upgraded versions!
            throw new ConfigurationIsCorruptedException( absolutePath );
        }

        final UpgradeMessage msg = new UpgradeMessage();

        msg.setModelVersion( modelVersion );

        // Keys are version strings. The 1.0.0-to-1.0.1 upgrader is named "1.0.0", so a 1.0.0 file
        // finds it here.
        PGPUpgrader upgrader = upgraders.get( msg.getModelVersion() );

        if ( upgrader != null )
        {
            getLogger().info(
                "Upgrading old PGP configuration file (version " + msg.getModelVersion() + ") from "
                    + absolutePath.getAbsolutePath() );

            msg.setConfiguration( upgrader.loadConfiguration( absolutePath ) );

            // iterate until it's current model version
            // NOTE: this relies on having 1 "next" upgrade available all the time! One "jump" is allowed
            // from (m-1) model to (m) model!
            while ( !LAST_MODEL_VERSION.equals( msg.getModelVersion() ) )
            {
                // Reached when an upgrade moved the message to a version that is still not 1.0.1
                // and has no registered upgrader.
                if ( upgrader == null )
                {
                    // if we still have some version in msg but no upgrader, that is bad (unsupported conf)
                    throw new UnsupportedConfigurationVersionException( modelVersion, absolutePath );
                }

                upgrader.upgrade( msg );

                // find the "next" upgrader
                upgrader = upgraders.get( msg.getModelVersion() );
            }

            getLogger().info(
                "PGP configuration file was upgraded to current version " + msg.getModelVersion() + " successfully." );

            // The cast relies on the last upgrader having stored a current-model Configuration in
            // the message.
            return (Configuration) msg.getConfiguration();
        }
        else
        {
            // An unknown starting version has no first upgrader to start the chain.
            throw new UnsupportedConfigurationVersionException( modelVersion, absolutePath );
        }
    }
}
