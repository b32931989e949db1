/*
 * Acts as the configuration upgrade step that moves a procurement configuration from model 1.0.0
 * to 1.1.0. loadConfiguration parses the file with the 1.0.0 reader, and the result comes back in
 * an UpgradeMessage to upgrade, which converts the tree with an adapted copier and stamps both the
 * configuration and the message with version 1.1.0.
 */
package com.telralix.nexus.procurement.persist.upgrade;

import com.telralix.nexus.procurement.Resolution;
import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CRuleProperty;
import com.telralix.nexus.procurement.persist.model.v1_0_0.Configuration;
import com.telralix.nexus.procurement.persist.model.v1_0_0.io.xpp3.NexusProcurementXpp3Reader;
import com.telralix.nexus.procurement.persist.model.v1_1_0.upgrade.BasicVersionUpgrade;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * Upgrades the procurement configuration from model version 1.0.0 to 1.1.0.
 */
@Component( role = ProcurementUpgrader.class, hint = "1.0.0" )
public class Upgrade100to101
    implements ProcurementUpgrader
{
    /**
     * Only artifact conversion is extended; because repository conversion reaches artifacts
     * through the one-argument method, this override applies to every artifact in the tree.
     */
    private BasicVersionUpgrade converter = new BasicVersionUpgrade()
    {
        public CProcuredArtifact upgradeCProcuredArtifact( com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact oldProcuredArtifact,
                                                           CProcuredArtifact newProcuredArtifact )
        {
            newProcuredArtifact = super.upgradeCProcuredArtifact( oldProcuredArtifact, newProcuredArtifact );

            // Each migrated artifact becomes a simple rule holding one isApproved property derived
            // from the old resolution.
            newProcuredArtifact.setType( "simple" );
            CRuleProperty property = new CRuleProperty();
            property.setKey( "isApproved" );
            // True only when the old resolution equals the APPROVED constant's text; any other
            // value, including null, gives false.
            boolean approved = Resolution.APPROVED.toString().equals( oldProcuredArtifact.getResolution() );
            property.setValue( Boolean.toString( approved ) );
            newProcuredArtifact.addRuleProperty( property );

            return newProcuredArtifact;
        }
    };
    
    public Object loadConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException
    {
        FileReader fr = null;
        
        try
        {
            fr = new FileReader( file );

            // yes, we are the old model reader
            NexusProcurementXpp3Reader reader = new NexusProcurementXpp3Reader();

            return reader.read( fr );
        }
        catch ( XmlPullParserException e )
        {
            // XML parse errors become a corruption report naming the file's absolute path, while
            // plain I/O errors propagate unchanged.
            throw new ConfigurationIsCorruptedException( file.getAbsolutePath(), e );
        }
        finally
        {
            // fr stays null if opening the file threw, so there is nothing to close then;
            // otherwise the reader is closed even when parsing fails.
            if ( fr != null )
            {
                fr.close();
            }
        }
    }

    public void upgrade( UpgradeMessage message )
    {
        // cast to the old model
        Configuration oldc = (Configuration) message.getConfiguration();
        // copy data (and upgrade it)
        com.telralix.nexus.procurement.persist.model.Configuration newc = converter.upgradeConfiguration( oldc );
        // change the version to newer
        newc.setVersion( "1.1.0" );
        // Overwrites the 1.0.0 version that the copier carried over, and marks the message itself
        // as being at model version 1.1.0.
        message.setModelVersion( "1.1.0" );
        // overwrite it in message
        message.setConfiguration( newc );
    }
}
