/*
 * Upgrades a staging configuration from model 1.0.1 to 1.0.2 and, as a side effect, edits the
 * security roles held by the injected ConfigurationManager. upgrade first copies the parsed 1.0.1
 * configuration into a new 1.0.2 object. It then scans every role for privileges shaped like
 * staging-<id>-notify, removes them, and records the role as a finish-notify role on the matching
 * 1.0.2 profiles. Each changed role is validated, updated and saved on its own, while the staging
 * model is only handed back through the UpgradeMessage.
 */
package com.telralix.nexus.staging.persist.upgrade;

import com.telralix.nexus.staging.persist.model.v1_0_1.CCondition;
import com.telralix.nexus.staging.persist.model.v1_0_1.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_1.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_0_1.Configuration;
import com.telralix.nexus.staging.persist.model.v1_0_1.io.xpp3.NexusStagingXpp3Reader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.security.authorization.NoSuchRoleException;
import org.sonatype.security.model.CRole;
import org.sonatype.security.realms.tools.ConfigurationManager;
import org.sonatype.security.realms.validator.SecurityValidationContext;

@Component( role = StagingUpgrader.class, hint = "1.0.1" )
public class Upgrade101to102
    extends AbstractLogEnabled
    implements StagingUpgrader
{
    /**
     * Security configuration source. Its roles are read and rewritten during upgrade, so this step
     * changes more than the staging file.
     */
    @Requirement( role = ConfigurationManager.class, hint = "default" )
    private ConfigurationManager configManager;
    
    

    public Object loadConfiguration( File file )
        throws IOException, ConfigurationIsCorruptedException
    {
        // Null until the reader opens, so the finally block only closes a reader that exists.
        FileReader fr = null;
        
        try
        {
            fr = new FileReader( file );
            
            NexusStagingXpp3Reader reader = new NexusStagingXpp3Reader();
    
            return reader.read( fr );
        }
        catch ( XmlPullParserException e )
        {
            // Parse failures become ConfigurationIsCorruptedException with the file's absolute
            // path; I/O errors pass through.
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

        // The cast expects the 1.0.1 object produced by loadConfiguration.
        Configuration oldc = (Configuration) message.getConfiguration();

        com.telralix.nexus.staging.persist.model.v1_0_2.Configuration newc = new com.telralix.nexus.staging.persist.model.v1_0_2.Configuration();
        newc.setVersion( "1.0.2" );
        newc.setAutoStagingEnabled( oldc.isAutoStagingEnabled() );
        for ( String oldItem : oldc.getProfileOrder() )
        {
            newc.addProfileOrder( oldItem );
        }

        for ( CProfile oldItem : oldc.getProfiles() )
        {
            newc.addProfile( copyProfile_1_0_1( oldItem ) );
        }

        // Must run after the profiles are copied, because it adds role ids to the 1.0.2 profiles
        // inside newc.
        this.removeOldPrivsFromRoles( newc );
        
        // A role that fails validation is logged inside removeOldPrivsFromRoles and does not stop
        // the upgrade from completing here.
        message.setModelVersion( "1.0.2" );
        message.setConfiguration( newc );
    }
    
    @SuppressWarnings( "unchecked" )
    protected void removeOldPrivsFromRoles( com.telralix.nexus.staging.persist.model.v1_0_2.Configuration configuration )
    {
        // Iterates a copy of the role list; each role is handled independently of the others.
        List<CRole> roles = new ArrayList<CRole>( configManager.listRoles() );
        for ( CRole role : roles )
        {
            // Loops over a copy of the privilege ids, so removePrivilege calls on the role do not
            // change the list being iterated.
            List<String> privileges = new ArrayList<String>( role.getPrivileges() );
            
            boolean updated = false;
            for ( String privilegeId : privileges )
            {
                // Matches ids like staging-abc-notify. Each match is removed from the role and
                // mapped to a profile, and one role may match several.
                if ( privilegeId.startsWith( "staging-" ) && privilegeId.endsWith( "-notify" ) )
                {
                    role.removePrivilege( privilegeId );
                    this.updateProfileFromPrivId( role.getId(), privilegeId, configuration );
                    updated = true;
                }
            }
            
            // Only roles that lost at least one privilege are validated and written back.
            if ( updated )
            {
                try
                {
                    // The context tells the validator which role and privilege ids exist and how
                    // roles contain one another, so updateRole can check the changed role's
                    // references.
                    SecurityValidationContext context = new SecurityValidationContext();
                    // load existing role ids
                    context.addExistingRoleIds();
    
                    // load existing privilege ids
                    context.addExistingPrivilegeIds();
                    
                    List<String> containedRoles = new ArrayList<String>();
                    containedRoles.addAll( role.getRoles() );
                    
                    // Each contained role is entered with no children of its own, so the
                    // containment map ends one level below this role.
                    for ( String roleId : containedRoles )
                    {
                        context.getRoleContainmentMap().put( roleId, new ArrayList<String>() );
                    }
                    
                    context.getRoleContainmentMap().put( role.getId(), containedRoles );
                    
                    // The role, its contained roles and its remaining privileges are added as
                    // known ids so validation accepts them.
                    context.getExistingRoleIds().add( role.getId() );
                    context.getExistingRoleIds().addAll( role.getRoles() );
                    
                    context.getExistingPrivilegeIds().addAll( role.getPrivileges() );
                    
                    configManager.updateRole( role, context );
                    // Saving happens per role, so earlier roles stay saved even if a later one
                    // fails.
                    configManager.save();
                }
                catch ( InvalidConfigurationException e )
                {
                    // A failing role is logged and skipped. Its privileges stay removed in memory,
                    // and the profiles keep the role id already added to them.
                    this.getLogger().error( "Invalid configuration while upgrading roles, skipping role " + role.getId(), e );
                }
                catch ( NoSuchRoleException e )
                {
                    this.getLogger().error( "No such role while upgrading roles, skipping role " + role.getId(), e );
                }
            }
        }
    }
    
    /**
     * Derives a profile id from the privilege id by taking the text between the first and last
     * hyphen. It then adds roleId to that profile's finish-notify roles, or to every profile's
     * when the id is admin.
     */
    protected void updateProfileFromPrivId( String roleId, String privId, com.telralix.nexus.staging.persist.model.v1_0_2.Configuration configuration )
    {
        // Example: for staging-abc-notify the first hyphen is at 7 and the last at 11, so
        // substring(8, 11) is abc; staging-my-prof-notify gives my-prof. For staging-notify both
        // hyphens are at 7, and Math.max keeps the end at 8, so substring returns an empty string
        // instead of throwing.
        String profileId = privId.substring( privId.indexOf( "-" ) + 1, Math.max( privId.indexOf( "-" ) + 1, privId.lastIndexOf( "-" ) ) );
        
        for ( com.telralix.nexus.staging.persist.model.v1_0_2.CProfile profile : configuration.getProfiles() )
        {
            // The contains check keeps a role from being listed twice, for example when it held
            // both staging-admin-notify and staging-abc-notify.
            if ( ( profile.getId().equals( profileId ) || "admin".equals( profileId ) ) 
                && ! profile.getFinishNotifyRoles().contains( roleId ) )
            {
                profile.addFinishNotifyRole( roleId );
            }
        }
    }

    /**
     * Copies the 1.0.1 profile fields into a new 1.0.2 profile, recursing into conditions and both
     * repository lists. This copy sets no finish-notify roles; those come from
     * removeOldPrivsFromRoles.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_2.CProfile copyProfile_1_0_1( CProfile old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_2.CProfile newItem = new com.telralix.nexus.staging.persist.model.v1_0_2.CProfile();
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
            newItem.addCondition( copyCondition_1_0_1( oldItem ) );
        }

        for ( CStageRepository oldItem : old.getStagedRepositories() )
        {
            newItem.addStagedRepository( copyStageRepository_1_0_1( oldItem ) );
        }

        for ( CStageRepository oldItem : old.getStagingRepositories() )
        {
            newItem.addStagingRepository( copyStageRepository_1_0_1( oldItem ) );
        }

        return newItem;
    }

    /**
     * Copies a repository's id, name and conditions into a new 1.0.2 repository.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_2.CStageRepository copyStageRepository_1_0_1( CStageRepository old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_2.CStageRepository newItem = new com.telralix.nexus.staging.persist.model.v1_0_2.CStageRepository();
        newItem.setId( old.getId() );
        newItem.setName( old.getName() );
        for ( CCondition oldItem : old.getConditions() )
        {
            newItem.addCondition( copyCondition_1_0_1( oldItem ) );
        }

        return newItem;
    }

    /**
     * Creates a new 1.0.2 condition with the same type and value.
     */
    protected com.telralix.nexus.staging.persist.model.v1_0_2.CCondition copyCondition_1_0_1( CCondition old )
    {
        com.telralix.nexus.staging.persist.model.v1_0_2.CCondition newItem = new com.telralix.nexus.staging.persist.model.v1_0_2.CCondition();
        newItem.setType( old.getType() );
        newItem.setValue( old.getValue() );
        return newItem;
    }

}
