/*
 * Creates, stages, groups, drops and looks up staging repositories in Nexus for staging profiles.
 * Creation starts from the repository template named in the profile, resolved by
 * getRepositoryTemplateForProfile. The template's id, name and visibility flags are then
 * overridden, the repository is created, and the Nexus configuration is saved. A staging
 * repository begins writable and unexposed; setRepositoryStaged later makes it read-only and
 * exposed and adds it to the profile's target groups. Failures are rethrown as
 * StagingConfigurationException, except in getRepositoryForProfile, which lets
 * NoSuchRepositoryException through.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.Nexus;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.InvalidGroupingException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.templates.NoSuchTemplateIdException;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;

@Component(role = StagingRepositoryManager.class)
public class DefaultStagingRepositoryManager extends AbstractLogEnabled
    implements StagingRepositoryManager
{
    /**
     * Nexus facade, used to look up repository templates by id and to delete repositories by id.
     */
    @Requirement
    private Nexus nexus;

    /**
     * Persists the Nexus configuration; the create, group and stage methods call saveConfiguration
     * once, after all their changes have succeeded.
     */
    @Requirement
    private NexusConfiguration nexusConfiguration;

    /**
     * Resolves repository ids to live repositories, including target groups through the
     * GroupRepository facet.
     */
    @Requirement
    private RepositoryRegistry repositoryRegistry;

    // ==
    // StagingRepositoryManager iface

    @Override
    public RepositoryTemplate getRepositoryTemplateForProfile(CProfile profile)
        throws StagingConfigurationException, IOException
    {
        RepositoryTemplate template = null;
        try {
            // An unknown template id is handled whether it surfaces as NoSuchTemplateIdException
            // or as a null return; both end in StagingConfigurationException, and the null case
            // also names the profile id.
            template = nexus.getRepositoryTemplateById(profile.getRepositoryTemplateId());
        }
        catch (NoSuchTemplateIdException e) {
            throw new StagingConfigurationException("Failed to create the repository template with id='"
                + profile.getRepositoryTemplateId(), e);
        }
        if (template == null) {
            throw new StagingConfigurationException("The repository template with id='"
                + profile.getRepositoryTemplateId() + "' defined in profile ID='" + profile.getId()
                + "' does not exists!");
        }
        return template;
    }

    @Override
    public Repository createCurrentRepositoryForProfile(CProfile profile, CStageRepository repository)
        throws StagingConfigurationException, IOException
    {
        // The resolved template is configured in place: its configurable repository takes the
        // stage repository's id and name, so the repository created below carries that id.
        RepositoryTemplate template = getRepositoryTemplateForProfile(profile);
        template.getConfigurableRepository().setId(repository.getId());
        template.getConfigurableRepository().setName(repository.getName());

        // set it to be ALLOW_WRITE
        template.getConfigurableRepository().setWritePolicy(RepositoryWritePolicy.ALLOW_WRITE);
        // set it NOT user managed
        template.getConfigurableRepository().setUserManaged(false);
        // set it NOT exposed
        template.getConfigurableRepository().setExposed(false);
        // set it NOT indexable
        template.getConfigurableRepository().setIndexable(false);
        // set it NOT searchable
        template.getConfigurableRepository().setSearchable(false);

        Repository result;
        try {
            // Builds the repository from the configured template; a ConfigurationException is
            // rethrown with the template id and the profile id.
            result = template.create();
        }
        catch (ConfigurationException e) {
            throw new StagingConfigurationException("Unable to instantiate the repository template with id='"
                + template.getId() + "' defined in profile ID='" + profile.getId() + "'!", e);
        }

        // Reached only after create succeeds, so the new repository is written to the Nexus
        // configuration here.
        nexusConfiguration.saveConfiguration();

        return result;
    }

    @Override
    public GroupRepository createCurrentRepositoryGroupForProfile( CProfile profile, CStageRepository repository,
                                                                   List<String> memberRepoIds )
        throws StagingConfigurationException, IOException
    {
        RepositoryTemplate template = getRepositoryTemplateForProfile( profile );
        // The template's provider role must equal GroupRepository's class name. The check runs
        // before the template is changed, and it is what makes the cast to GroupRepository below
        // valid.
        if ( !GroupRepository.class.getName().equals( template.getRepositoryProviderRole() ) )
        {
            throw new StagingConfigurationException(
                "Template defined for the Staging profile: " + profile.getName() + " is not a Repository Group Template.");
        }
        
        template.getConfigurableRepository().setId(repository.getId());
        template.getConfigurableRepository().setName(repository.getName());

        // set it NOT user managed
        template.getConfigurableRepository().setUserManaged(false);
        // set it indexable
        template.getConfigurableRepository().setIndexable(true);
        // set it searchable
        template.getConfigurableRepository().setSearchable(true);

        GroupRepository groupRepository = null;
        try
        {
            // After creation, membership is set from memberRepoIds. The new group's id is then
            // added as a member of each of the profile's target groups, nesting it inside them.
            groupRepository = (GroupRepository) template.create( );
            
            //Initial membership from memberRepoIds (will throw an ex if one of them isn't found)
            groupRepository.setMemberRepositoryIds( memberRepoIds );
            
            //handle meta groups with the addition (will throw an ex if one of them isn't found)
            for( String targetGroupId : profile.getTargetGroups() )
            {
                // A missing target group gets its own message naming that group, so the outer
                // NoSuchRepositoryException handler only reports member failures. For example, a
                // missing member "a" reaches the outer handler, while a missing target group "g"
                // reports "Failed to look up Target Group Repository: g".
                try
                {
                    GroupRepository targetGroupRepo = repositoryRegistry.getRepositoryWithFacet( targetGroupId, GroupRepository.class );
                    targetGroupRepo.addMemberRepositoryId( groupRepository.getId() );
                }
                catch ( NoSuchRepositoryException e ) 
                {
                    throw new StagingConfigurationException("Failed to look up Target Group Repository: "+targetGroupId, e);
                }
            }
        }
        catch ( ConfigurationException e )
        {
            throw new StagingConfigurationException(
                "Unable to instantiate the group repository template with id='" + template.getId()
                    + "' defined in profile ID='" + profile.getId() + "'!", e );
        }
        catch ( NoSuchRepositoryException e )
        {
            throw new StagingConfigurationException(
                "Unable to instantiate the group repository template with id='" + template.getId()
                    + "' defined in profile ID='" + profile.getId() + "', could not find one of the member repositories.", e );
        }

        // Saved only when creation, membership and every target-group addition succeeded.
        nexusConfiguration.saveConfiguration();

        return ( groupRepository );
    }

    @Override
    public void setRepositoryStaged(CProfile profile, String repositoryId)
        throws StagingConfigurationException, IOException
    {
        try {
            // An unknown repositoryId throws here, before any flag is changed, and is wrapped as a
            // StagingConfigurationException below.
            Repository repository = repositoryRegistry.getRepository(repositoryId);
            // Reverses the creation settings: the repository becomes read-only and exposed.
            // Indexing and searching both follow the profile's single isRepositoriesSearchable
            // flag.
            repository.setWritePolicy(RepositoryWritePolicy.READ_ONLY);
            repository.setExposed(true);
            repository.setIndexable(profile.isRepositoriesSearchable());
            repository.setSearchable(profile.isRepositoriesSearchable());

            // register it with all the target groups
            for (String groupId : profile.getTargetGroups()) {
                // Each target group id must resolve to a repository with the GroupRepository
                // facet. A failed lookup ends the loop, and the configuration save is skipped.
                GroupRepository group =
                    repositoryRegistry.getRepositoryWithFacet(groupId, GroupRepository.class);
                group.addMemberRepositoryId(repositoryId);
            }

            // flush it all
            nexusConfiguration.saveConfiguration();
        }
        catch (NoSuchRepositoryException e) {
            throw new StagingConfigurationException(e);
        }
        catch (InvalidGroupingException e) {
            throw new StagingConfigurationException(e);
        }
    }

    @Override
    public void dropStageRepository(CProfile profile, String repositoryId)
        throws StagingConfigurationException, IOException
    {
        try {
            // Deletion goes through the Nexus facade by id alone; each of the three checked
            // failures becomes the cause of a StagingConfigurationException.
            nexus.deleteRepository(repositoryId, true);
        }
        catch (NoSuchRepositoryException e) {
            throw new StagingConfigurationException(e);
        }
        catch (ConfigurationException e) {
            throw new StagingConfigurationException(e);
        }
        catch (AccessDeniedException e) {
            throw new StagingConfigurationException(e);
        }
    }

    @Override
    public Repository getRepositoryForProfile(CProfile profile, String repositoryId)
        throws NoSuchRepositoryException
    {
        // The id must appear in the profile's staging, staged or grouped lists, which are searched
        // in that order, and the first match wins. A match is then resolved in the registry, which
        // can still throw NoSuchRepositoryException. repositoryId must be non-null because equals
        // is called on it.
        List<CStageRepository> union = new ArrayList<CStageRepository>(
            profile.getStagingRepositories().size() + profile.getStagedRepositories().size());

        union.addAll(profile.getStagingRepositories());
        union.addAll(profile.getStagedRepositories());
        union.addAll(profile.getGroupedRepositories());

        for (CStageRepository repo : union) {
            if (repositoryId.equals(repo.getId())) {
                // found id in a profile, but does it exists in repoRegistry?
                return repositoryRegistry.getRepository(repositoryId);
            }
        }

        // id point to nowhere
        throw new NoSuchRepositoryException(repositoryId);
    }

}
