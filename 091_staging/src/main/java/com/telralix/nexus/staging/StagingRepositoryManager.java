package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.List;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;

/**
 * Low-level repository operations used by staging. A staging repository is created writable by
 * createCurrentRepositoryForProfile, then made read-only and exposed by setRepositoryStaged, and
 * removed by dropStageRepository. Mutating methods declare StagingConfigurationException and
 * IOException, while getRepositoryForProfile declares only NoSuchRepositoryException.
 */
public interface StagingRepositoryManager
{
    /**
     * Resolves the repository template configured for the profile.
     */
    RepositoryTemplate getRepositoryTemplateForProfile( CProfile profile )
        throws StagingConfigurationException,
            IOException;

    /**
     * Creates the in-progress staging repository for the profile from the profile's template.
     */
    Repository createCurrentRepositoryForProfile( CProfile profile, CStageRepository repository )
        throws StagingConfigurationException,
            IOException;

    /**
     * Creates a group repository for the profile from the profile's template, with the given member repositories, and
     * adds it to the profile's target groups.
     */
    GroupRepository createCurrentRepositoryGroupForProfile( CProfile profile, CStageRepository repository,
                                                            List<String> repoIds )
        throws StagingConfigurationException,
            IOException;

    /**
     * Marks a staging repository as staged: makes it read-only and exposed, and adds its ID to the profile's target
     * groups.
     */
    void setRepositoryStaged( CProfile profile, String repositoryId )
        throws StagingConfigurationException,
            IOException;

    /**
     * Drops the temporary storage for the profile and id.
     */
    void dropStageRepository( CProfile profile, String id )
        throws StagingConfigurationException,
            IOException;

    /**
     * Returns the repository with the given id if it belongs to the profile.
     */
    Repository getRepositoryForProfile( CProfile profile, String id )
        throws NoSuchRepositoryException;
}
