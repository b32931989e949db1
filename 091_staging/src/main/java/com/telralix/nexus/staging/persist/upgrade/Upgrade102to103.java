/*
 * Upgrades a staging configuration from model 1.0.2 to 1.0.3 by copying it. loadConfiguration
 * parses a file with the 1.0.2 reader. upgrade takes that object from the UpgradeMessage, rebuilds
 * it as a new 1.0.3 Configuration through the profile, repository and condition copy helpers, and
 * stores the result with version 1.0.3 back in the message. Unlike the 1.0.1 step, upgrade here
 * does not touch security roles. The per-profile notify role lists are carried over as they stand.
 */
package com.telralix.nexus.staging.persist.upgrade;

import com.telralix.nexus.staging.persist.model.v1_0_2.CCondition;
import com.telralix.nexus.staging.persist.model.v1_0_2.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_2.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_0_2.Configuration;
import com.telralix.nexus.staging.persist.model.v1_0_2.io.xpp3.NexusStagingXpp3Reader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * Hint 1.0.2 is the model version this class reads.
 */
@Component( role = StagingUpgrader.class, hint = "1.0.2" )
public class Upgrade102to103
    extends AbstractLogEnabled
    implements StagingUpgrader
{

    public Object loadConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException
    {
        // Stays null if opening the file throws, so the finally block only closes a reader that
        // was created.
        FileReader fr = null;
        
        try
        {
            fr = new FileReader( file );
            
            NexusStagingXpp3Reader reader = new NexusStagingXpp3Reader();
    
            return reader.read( fr );
        }
        catch ( XmlPullParserException e )
        {
            // XML parse failures are reported with the file's absolute path; I/O errors propagate
            // as thrown.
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

        // The cast expects the 1.0.2 object produced by loadConfiguration.
        Configuration oldc = (Configuration) message.getConfiguration();

        com.telralix.nexus.staging.persist.model.v1_0_3.Configuration newc = new com.telralix.nexus.staging.persist.model.v1_0_3.Configuration();
        newc.setVersion( "1.0.3" );
        newc.setAutoStagingEnabled( oldc.isAutoStagingEnabled() );
        for ( String oldItem : oldc.getProfileOrder() )
        {
            newc.addProfileOrder( oldItem );
        }

        for ( CProfile oldItem : oldc.getProfiles() )
        {
            newc.addProfile( copyProfile_1_0_2( oldItem ) );
        }

        // Version and configuration are replaced together so the message stays consistent for
        // whatever runs next.
        message.setModelVersion( "1.0.3" );
        message.setConfiguration( newc );
    }

    protected void updateProfileFromPrivId( String roleId, String privId, com.telralix.nexus.staging.persist.model.v1_0_3.Configuration configuration )
    {
        String profileId = privId.substring( privId.indexOf( "-" ) + 1, privId.lastIndexOf( "-" ) );
        
        for ( com.telralix.nexus.staging.persist.model.v1_0_3.CProfile profile : configuration.getProfiles() )
        {
            if ( ( profile.getId().equals( profileId ) || "admin".equals( profileId ) ) 
                && ! profile.getFinishNotifyRoles().contains( roleId ) )
            {
                profile.addFinishNotifyRole( roleId );
            }
        }
    }

    /**
     * Copies the profile's id, name and repository settings plus its finish-notify,
     * promotion-notify and target-group lists. Conditions and both repository lists are rebuilt as
     * new 1.0.3 objects.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_3.CProfile copyProfile_1_0_2( CProfile old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_3.CProfile newItem = new com.telralix.nexus.staging.persist.model.v1_0_3.CProfile();
        newItem.setId( old.getId() );
        newItem.setName( old.getName() );
        newItem.setRepositoryTargetId( old.getRepositoryTargetId() );
        newItem.setRepositoryTemplateId( old.getRepositoryTemplateId() );
        newItem.setRepositoryType( old.getRepositoryType() );
        // Notify role lists are copied in order, keeping the roles the 1.0.1-to-1.0.2 step
        // recorded.
        for ( String oldItem : old.getFinishNotifyRoles() )
        {
            newItem.addFinishNotifyRole( oldItem );
        }

        for ( String oldItem : old.getPromotionNotifyRoles() )
        {
            newItem.addPromotionNotifyRole( oldItem );
        }

        for ( String oldItem : old.getTargetGroups() )
        {
            newItem.addTargetGroup( oldItem );
        }

        for ( CCondition oldItem : old.getConditions() )
        {
            newItem.addCondition( copyCondition_1_0_2( oldItem ) );
        }

        // Staged and staging repositories go through the same helper but into separate lists.
        for ( CStageRepository oldItem : old.getStagedRepositories() )
        {
            newItem.addStagedRepository( copyStageRepository_1_0_2( oldItem ) );
        }

        for ( CStageRepository oldItem : old.getStagingRepositories() )
        {
            newItem.addStagingRepository( copyStageRepository_1_0_2( oldItem ) );
        }

        return newItem;
    }

    /**
     * Besides id, name and conditions, a repository's created and description values are carried
     * over.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_3.CStageRepository copyStageRepository_1_0_2( CStageRepository old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_3.CStageRepository newItem = new com.telralix.nexus.staging.persist.model.v1_0_3.CStageRepository();
        newItem.setId( old.getId() );
        newItem.setName( old.getName() );
        newItem.setCreated( old.getCreated() );
        newItem.setDescription( old.getDescription() );
        for ( CCondition oldItem : old.getConditions() )
        {
            newItem.addCondition( copyCondition_1_0_2( oldItem ) );
        }

        return newItem;
    }

    /**
     * Leaf of the copy: only a condition's type and value exist to copy.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_3.CCondition copyCondition_1_0_2( CCondition old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_3.CCondition newItem = new com.telralix.nexus.staging.persist.model.v1_0_3.CCondition();
        newItem.setType( old.getType() );
        newItem.setValue( old.getValue() );
        return newItem;
    }

}
