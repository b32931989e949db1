/*
 * Upgrades a staging configuration from model 1.0.0 to 1.0.1. loadConfiguration parses a file with
 * the 1.0.0 reader. upgrade then takes that parsed object from the UpgradeMessage, builds a fresh
 * 1.0.1 Configuration by copying its fields and nested lists, and puts the result and the new
 * version back into the message. The copy helpers go from profile to its staged and staging
 * repositories to conditions, creating new 1.0.1 model objects at each level.
 */
package com.telralix.nexus.staging.persist.upgrade;

import com.telralix.nexus.staging.persist.model.v1_0_0.CCondition;
import com.telralix.nexus.staging.persist.model.v1_0_0.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_0.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_0_0.Configuration;
import com.telralix.nexus.staging.persist.model.v1_0_0.io.xpp3.NexusStagingXpp3Reader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * Registered under the hint of the version this class reads, 1.0.0, not the version it produces.
 */
@Component( role = StagingUpgrader.class, hint = "1.0.0" )
public class Upgrade100to101
    implements StagingUpgrader
{

    public Object loadConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException
    {
        // Declared outside the try so the finally block can close it. It stays null if the
        // FileReader constructor throws, which the null check covers.
        FileReader fr = null;
        
        try
        {
            fr = new FileReader( file );
            
            NexusStagingXpp3Reader reader = new NexusStagingXpp3Reader();
    
            return reader.read( fr );
        }
        catch ( XmlPullParserException e )
        {
            // Only XML parse failures are rewrapped, carrying the file's absolute path. I/O errors
            // from opening or reading propagate unchanged.
            throw new ConfigurationIsCorruptedException( file.getAbsolutePath(), e );
        }
        finally
        {
            if ( fr != null )
            {
                fr.close();
            }
        }
    }

    public void upgrade( UpgradeMessage message )
    {

        // The cast expects the 1.0.0 object produced by loadConfiguration; any other type throws
        // ClassCastException.
        Configuration oldc = (Configuration) message.getConfiguration();

        com.telralix.nexus.staging.persist.model.v1_0_1.Configuration newc = new com.telralix.nexus.staging.persist.model.v1_0_1.Configuration();
        newc.setVersion( "1.0.1" );
        newc.setAutoStagingEnabled( oldc.isAutoStagingEnabled() );
        // Profile order is copied item by item, keeping its sequence.
        for ( String oldItem : oldc.getProfileOrder() )
        {
            newc.addProfileOrder( oldItem );
        }

        for ( CProfile oldItem : oldc.getProfiles() )
        {
            newc.addProfile( copyProfile_1_0_0( oldItem ) );
        }

        // Version and configuration are replaced together, so later code sees the 1.0.1 object
        // under its matching version.
        message.setModelVersion( "1.0.1" );
        message.setConfiguration( newc );
    }

    /**
     * Copies a profile's scalar fields and rebuilds its four lists in order. Conditions go through
     * copyCondition_1_0_0 both here and inside each repository.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_1.CProfile copyProfile_1_0_0( CProfile old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_1.CProfile newItem = new com.telralix.nexus.staging.persist.model.v1_0_1.CProfile();
        newItem.setId( old.getId() );
        newItem.setName( old.getName() );
        newItem.setRepositoryTargetId( old.getRepositoryTargetId() );
        newItem.setRepositoryTemplateId( old.getRepositoryTemplateId() );
        newItem.setRepositoryType( old.getRepositoryType() );
        newItem.setTemplateId( old.getTemplateId() );
        newItem.setTemplateName( old.getTemplateName() );
        for ( String oldItem : old.getTargetGroups() )
        {
            newItem.addTargetGroup( oldItem );
        }

        for ( CCondition oldItem : old.getConditions() )
        {
            newItem.addCondition( copyCondition_1_0_0( oldItem ) );
        }

        // Staged and staging repository lists stay separate but are copied with the same helper.
        for ( CStageRepository oldItem : old.getStagedRepositories() )
        {
            newItem.addStagedRepository( copyStageRepository_1_0_0( oldItem ) );
        }

        for ( CStageRepository oldItem : old.getStagingRepositories() )
        {
            newItem.addStagingRepository( copyStageRepository_1_0_0( oldItem ) );
        }

        return newItem;
    }

    protected com.telralix.nexus.staging.persist.model.v1_0_1.CStageRepository copyStageRepository_1_0_0( CStageRepository old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_1.CStageRepository newItem = new com.telralix.nexus.staging.persist.model.v1_0_1.CStageRepository();
        newItem.setId( old.getId() );
        newItem.setName( old.getName() );
        for ( CCondition oldItem : old.getConditions() )
        {
            newItem.addCondition( copyCondition_1_0_0( oldItem ) );
        }

        return newItem;
    }

    /**
     * Leaf of the copy: a condition carries just a type and a value.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_1.CCondition copyCondition_1_0_0( CCondition old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_1.CCondition newItem = new com.telralix.nexus.staging.persist.model.v1_0_1.CCondition();
        newItem.setType( old.getType() );
        newItem.setValue( old.getValue() );
        return newItem;
    }

}
