package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.task.PromotionTask;

import java.io.IOException;
import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Interface between Staging Plugin and Staging Workflow Selection.
 */
public interface StagingManager {
    // Staging operations

    /**
     * Starts staging of a request. The DeployRequest is request sent in for a staging profile to handle. If a match was
     * found (profile selected), returns the ID of the staging repository.
     */
    String startStaging(CProfile profile, DeployRequest deployRequest, String description)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException;

    /**
     * Closes given repository (by id) in given profile.
     */
    void closeStaging(CProfile profile, String repositoryId, String description)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, StagingRuleFailedException;

    /**
     * Closes given repository (by id) in any profile.
     */
    void closeStaging(String repositoryId, String description)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, ProfileMatchNotFoundException, StagingRuleFailedException;

    /**
     * Closes the repositories defined by their ids in given profiles. All the profiles must have equal staging rulesets,
     * except for meta-profiles.
     *
     * @throws ProfileMatchNotFoundException if any profile is not found for ids provided.
     */
    void closeStaging( List<String> repositoryIds, String description)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, StagingRuleFailedException, ProfileMatchNotFoundException;

    /**
     * Promotes given repository by id within given profile.
     */
    void promoteStagingRepository(CProfile profile, String repositoryId, String targetRepositoryId, String description)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, StagingRuleFailedException;

    /**
     * Promotes given repo ids to a group with given target id using a configured template. All the profiles must have
     * equal rulesets, except for meta-profiles, which are allowed repos from other profiles.
     */
    String promoteToGroupStagingRepositories(List<String> repositoryIds, String profileId, String targetRepositoryId, String groupName,
        String description)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, StagingRuleFailedException, ProfileMatchNotFoundException;

    /**
     * "Serial" promotion of multiple staging repositories to their related target release repositories. The profiles of
     * the repositories must have identical rulesets.
     *
     * @throws StagingWorkflowAlreadyPromotingException As promotion is asynch, while returning from this method, still
     *  scheduled promotions may be executed. Precondition is that all the selected repositories are not promoting
     *  already. If at least one is already promoting, the scheduling will not happen at all.
     */
    void promoteStagingRepositories(List<String> repositoryIds, String description)
        throws LicensingException, ProfileMatchNotFoundException, AccessDeniedException,
        StagingWorkflowAlreadyPromotingException, StagingConfigurationException, StagingRuleFailedException;

    /**
     * Drops given repository in given profile as requested.
     */
    void dropStagingRepository(CProfile profile, String repositoryId, String description, boolean autoDrop,
                               boolean failIfMissing, boolean notify)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException;

    /**
     * Drops given repository in matching profile if existing.
     */
    void dropStagingRepository(String repositoryId, String description, boolean autoDrop, boolean failIfMissing,
                               boolean notify)
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, ProfileMatchNotFoundException;

    /**
     * Drops the repositories defined by their ids in given profiles. All the profiles must have equal staging rulesets,
     * except for meta-profiles.
     * 
     * @throws ProfileMatchNotFoundException if any profile is not found for ids provided.
     */
    void dropStagingRepositories( List<String> repositoryIds, String description )
        throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
        LicensingException, ProfileMatchNotFoundException;

    // Repository operations

    /**
     * Returns the repository for a given profile and repositoryId. If repository id is wrong, an exception is thrown.
     */
    Repository getRepositoryById(CProfile profile, String repositoryId)
        throws NoSuchRepositoryException;

    /**
     * Returns the stage repository for the given deploy request.
     */
    Repository getRepositoryForDeployRequest(DeployRequest deployRequest)
        throws ProfileSelectionException, StagingWorkflowException, StagingConfigurationException,
        AccessDeniedException, IOException, LicensingException;

    /**
     * Drops all profile repositories.
     */
    void dropProfileRepositories(CProfile profile)
        throws StagingConfigurationException, IOException, AccessDeniedException, ProfileMatchNotFoundException,
        StagingWorkflowException, LicensingException;

    // Profile CRUD

    CProfile createProfile(CProfile profile) throws InvalidConfigurationException;

    /**
     * Declares StagingConfigurationException and IOException as well as AccessDeniedException, so
     * callers must handle storage failures and not only denied access.
     */
    void deleteProfile(String profileId) throws StagingConfigurationException, AccessDeniedException, IOException;

    /**
     * Access failures on read and update are reported as AccessDeniedException. Update also
     * declares InvalidConfigurationException for validation, as createProfile does.
     */
    CProfile readProfile(String profileId) throws AccessDeniedException;

    CProfile updateProfile(CProfile profile) throws AccessDeniedException, InvalidConfigurationException;

    /**
     * Unlike readProfile, declares no checked exception.
     */
    List<CProfile> listProfiles();

    /**
     * Looks up the profile that owns the given staging repository id. When no profile matches, it
     * throws ProfileMatchNotFoundException.
     */
    CProfile getProfileForStagingRepository( String id ) throws ProfileMatchNotFoundException;
    
    /**
     * Returns the stage repository for the given repositoryId.
     */
    CStageRepository getStageRepositoryById(String repositoryId)
        throws NoSuchRepositoryException;

    /**
     * Completion hook for a PromotionTask. Promotion runs asynchronously, as described on
     * promoteStagingRepositories.
     */
    void promotionDoneCallback(PromotionTask task);

    /**
     * Tells whether a repository's promotion is still running. promoteStagingRepositories
     * schedules nothing if any selected repository is already promoting.
     */
    boolean isPromotionExecuting(String repositoryId);

    
    List<CStageRepository> filterStageRepositories( List<CStageRepository> repositories );
}
