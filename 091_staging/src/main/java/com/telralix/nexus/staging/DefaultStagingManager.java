/*
 * Manages staging repositories grouped under staging profiles: it opens one for a deploy request,
 * closes (freezes) it, promotes it to a target repository or into a group repository, and drops
 * it. Each repository record lives in one of a profile's three lists, which are staging (open),
 * staged (closed) and grouped (promoted into a group), and each move between lists is saved
 * through the staging configuration. Most moves also post an event-bus event, and many then submit
 * a notification task to the scheduler. Public entry points check the license feature and profile
 * permissions first, and the close, promote and deploy-lookup paths run under one shared lock.
 * Running promotions are tracked in a concurrent queue until the promotion task reports completion
 * through promotionDoneCallback.
 */
package com.telralix.nexus.staging;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.events.StagingProfileAddedEvent;
import com.telralix.nexus.staging.events.StagingProfileRemovedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryClosedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryCreatedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryDroppedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryItemBatchEventAdded;
import com.telralix.nexus.staging.events.StagingRepositoryItemBatchEventRemoved;
import com.telralix.nexus.staging.events.StagingRepositoryPromotedEvent;
import com.telralix.nexus.staging.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.nexus.staging.rule.StagingRuleFactory;
import com.telralix.nexus.staging.rule.StagingRuleSet;
import com.telralix.nexus.staging.security.StagingPrivilegeDescriptor;
import com.telralix.nexus.staging.task.ProfileDeleteTask;
import com.telralix.nexus.staging.task.PromoteToGroupNotificationTask;
import com.telralix.nexus.staging.task.PromotionTask;
import com.telralix.nexus.staging.task.StagingRepositoryCloseNotificationTask;
import com.telralix.nexus.staging.task.StagingRepositoryDropNotificationTask;
import com.telralix.nexus.staging.task.processor.FlatArtifactListRepositoryWalkerProcessor;
import com.telralix.nexus.staging.task.processor.StagingArtifactItem;
import com.telralix.rule.RuleSetResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.auth.ClientInfoProvider;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultStoreWalkerFilter;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Plexus component implementing StagingManager; its collaborators are injected through the
 * Requirement fields below.
 */
@Component(role = StagingManager.class)
public class DefaultStagingManager extends AbstractLoggingComponent implements StagingManager {

  @Requirement
  private StagingConfiguration stagingConfiguration;

  @Requirement
  private ProfileSelector profileSelector;

  @Requirement
  private StagingRepositoryManager stagingRepositoryManager;

  @Requirement
  private RepositoryRegistry repositoryRegistry;

  @Requirement
  private NexusScheduler nexusScheduler;

  @Requirement
  private NexusItemAuthorizer itemAuthorizer;

  @Requirement
  private EventBus eventBus;

  @Requirement
  private ClientInfoProvider clientInfoProvider;

  @Requirement
  private StagingRepositoryIDBuilder stagingRepositoryIDBuilder;

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "Staging")
  private Feature feature;

  @Requirement
  private Walker walker;

  /**
   * Promotion tasks submitted by promoteStagingRepository that have not yet reported completion.
   * isPromotionExecuting scans it under lockObject, but promotionDoneCallback removes entries
   * without taking the lock, so the queue has to tolerate concurrent access.
   */
  private ConcurrentLinkedQueue<PromotionTask> currentPromotions = new ConcurrentLinkedQueue<PromotionTask>();

  /**
   * Monitor shared by the close, promote, group-promote and deploy-request paths, so that reading,
   * checking and rewriting a profile's repository lists in one call cannot interleave with
   * another. The drop methods do not take it.
   */
  private Object lockObject = new Object();

  @Requirement
  private StagingRuleFactory stagingRuleFactory;

  /**
   * Replaces only null with the default; an empty string is returned unchanged, so a blank
   * "userId" property yields "u:" in a repository name rather than "u:unknown".
   */
  protected String valueOrDefault(final String value, final String defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    else {
      return value;
    }
  }

  /**
   * Starts staging. Creates new staging repository, using provided deploy request (that provide some contextual
   * information for later usage, and profile as template). The repository is instant populated with configured
   * conditions, if any, and with user and IP addresses. Returned string is the staging repo ID for the purpose of
   * closing and promoting this exact repository later.
   */
  @Override
  public String startStaging(final CProfile profile, final DeployRequest req, final String description)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException
  {
    // Passing true as explicitlyCreated skips the lookup of an existing open repository, so an
    // explicit start creates a new repository each time and returns only its ID.
    return startStaging(profile, req, description, true).getId();
  }

  /**
   * Shared by explicit starts and auto staging. It returns the new record rather than the ID so
   * that getRepositoryForDeployRequest can go on to resolve the Nexus repository for it.
   */
  protected CStageRepository startStaging(final CProfile profile, final DeployRequest req, final String description,
                                final boolean explicitlyCreated)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException
  {
    // The license check runs before any permission check or state change, so an unlicensed call
    // fails without touching the profile.
    licenseManager.verifyLicenseAndFeature(feature);

    // Needs the profile-level "stage" permission; ownership of an individual repository is not
    // checked here because the repository does not exist yet.
    this.checkPermission(profile.getId(), "stage");

    CStageRepository repo = null;

    // Only implicit (auto-staging) starts consult the selector. If it finds an open repository
    // matching the request, the method refuses with StagingWorkflowNotFinishedException instead of
    // returning that repository.
    if (!explicitlyCreated) {
      repo = profileSelector.getStagingRepository(req, profile);
    }

    if (repo == null) {
      String templateId = stagingRepositoryIDBuilder.nameToId(profile.getName());
      String id = getNextId(templateId);

      repo = new CStageRepository();
      repo.setCreated(System.currentTimeMillis());
      repo.setId(templateId + "-" + id);
      repo.setExplicitlyCreated(explicitlyCreated);
      // The user ID and IP address come from the request's matched properties; a key that is
      // absent, or maps to null, shows as "unknown" in the name only.
      final String userId = valueOrDefault(req.getMatchedProperties().get("userId"), "unknown");
      final String userIpAddress = valueOrDefault(req.getMatchedProperties().get("ip"), "unknown");
      repo.setName(profile.getName() + "-" + id + " (u:" + userId + ", a:" + userIpAddress + ")");
      repo.setDescription(description);

      // Every matched property becomes a condition on the record. The "userId" condition stored
      // here is the one isRepositoryOwner compares with the current principal, so ownership checks
      // depend on this copy.
      for (Map.Entry<String, String> entry : req.getMatchedProperties().entrySet()) {
        CCondition cond = new CCondition();
        cond.setType(entry.getKey());
        cond.setValue(entry.getValue());
        repo.addCondition(cond);
      }
      
      // User properties are kept as separate user conditions; the ownership and permission checks
      // in this class do not read them.
      for (Map.Entry<String, String> entry : req.getUserProperties().entrySet()) {
        CCondition cond = new CCondition();
        cond.setType(entry.getKey());
        cond.setValue(entry.getValue());
        repo.addUserCondition(cond);
      }

      // The Nexus repository is created before the record is added to the profile, so if creation
      // throws, the profile's lists are left unchanged.
      Repository repository = stagingRepositoryManager.createCurrentRepositoryForProfile(profile, repo);

      profile.addStagingRepository(repo);

      try {
        // Saves the profile with the new record in its staging list; a configuration validation
        // failure is rethrown as StagingConfigurationException.
        stagingConfiguration.updateProfile(profile);
      }
      catch (InvalidConfigurationException e) {
        throw new StagingConfigurationException(e);
      }

      // The event carries the ID of the Nexus repository just created, together with whether the
      // start was explicit.
      eventBus.post(new StagingRepositoryCreatedEvent(this, profile, repository.getId(), explicitlyCreated));
      getLogger().info(
          "Staging started with Profile ID='" + profile.getId() + "', repository ID='" + repo.getId()
              + "' created to accept staging uploads.");

      return repo;
    }
    else {
      // Reached only on an implicit start when an open repository already matches the request.
      throw new StagingWorkflowNotFinishedException(profile, repo.getId());
    }
  }

  /**
   * Closes the staging repository. When this method returns, the repository is closed and frozen from receiving artifacts
   * anymore, if underlying repository manager support it.
   */
  @Override
  public void closeStaging(String repositoryId, String description)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException, ProfileMatchNotFoundException, StagingRuleFailedException
  {
    // Resolves the owning profile through listProfiles, so a repository whose profile the caller
    // cannot read yields ProfileMatchNotFoundException. The license and lock handling are left to
    // the profile overload.
    closeStaging(getProfileForStagingRepository(repositoryId), repositoryId, description);
  }

  /**
   * Performs the move from open to closed; callers must already have verified the repository and
   * hold lockObject. The underlying repository is frozen first, so the profile's lists change only
   * after setRepositoryStaged returns without throwing.
   */
  private void closeStaging(String profileId, CStageRepository cStageRepository, String description)
      throws StagingConfigurationException, IOException
  {
    try {
      // Re-reads the profile by ID so the list edits apply to the stored copy rather than to
      // whatever instance the caller holds.
      CProfile profile = stagingConfiguration.readProfile(profileId);

      // set the repo to be "staged", actually, frozen (underlying manager support impl dependent)
      stagingRepositoryManager.setRepositoryStaged(profile, cStageRepository.getId());

      // It worked, so remove it from the staging repos list and add to the staged ones
      profile.removeStagingRepository(cStageRepository);

      // Records the close time, and the close description replaces the one given at start.
      cStageRepository.setClosed(System.currentTimeMillis());
      cStageRepository.setDescription(description);
      profile.addStagedRepository(cStageRepository);

      stagingConfiguration.updateProfile(profile);

      // The closed event is posted only after the profile has been saved, so listeners see the
      // repository in the staged list.
      eventBus.post(new StagingRepositoryClosedEvent(this, profile, cStageRepository.getId()));
      // all metadata, included
      Repository stagingRepository = repositoryRegistry.getRepository(cStageRepository.getId());
      // Walks the whole repository from the root; the batch-added event lists every path,
      // including metadata and checksum files.
      List<StagingArtifactItem> stagedItems = enumerateStagingRepositoryContents(stagingRepository);
      eventBus.post(new StagingRepositoryItemBatchEventAdded(stagingRepository, toPathList(stagedItems)));

      List<StagingArtifactItem> emailAnnouncedStagedItems = new ArrayList<StagingArtifactItem>();

      // The notification list keeps only artifact files. Paths that M2ArtifactRecognizer
      // classifies as Maven metadata or checksums are dropped.
      for (StagingArtifactItem item : stagedItems) {
        if (!M2ArtifactRecognizer.isMetadata(item.getPath()) && !M2ArtifactRecognizer.isChecksum(item.getPath())) {
          emailAnnouncedStagedItems.add(item);
        }
      }

      // The close notification runs as a scheduled task; the client info is captured on the
      // calling thread before submission.
      StagingRepositoryCloseNotificationTask task =
          nexusScheduler.createTaskInstance(StagingRepositoryCloseNotificationTask.class);

      task.setStageRepository(cStageRepository);
      task.setProfile(profile);
      task.setDescription(description);
      task.setClientInfo(clientInfoProvider.getCurrentThreadClientInfo());
      task.setArtifactItems(emailAnnouncedStagedItems);

      nexusScheduler.submit(task.getMessage(), task);

      getLogger().info(
          "Staging finished with Profile ID='" + profile.getId() + "', repository ID='" + cStageRepository.getId()
              + "' frozen for inspection.  Notifications started");
    }
    catch (NoSuchRepositoryException e) {
      // Registry and configuration failures both surface to the caller as
      // StagingConfigurationException.
      throw new StagingConfigurationException(e);
    }
    catch (InvalidConfigurationException e) {
      throw new StagingConfigurationException(e);
    }
  }

  /**
   * Only the profile's ID is used. The verification and the close each re-read the profile, so the
   * instance passed in is not the one that gets modified.
   */
  @Override
  public void closeStaging(CProfile profile, String repositoryId, String description)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException, StagingRuleFailedException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    synchronized (lockObject) {
      CStageRepository current = verifyRepositoryForClosing(profile.getId(), repositoryId);

      closeStaging(profile.getId(), current, description);
    }
  }

  /**
   * Closes several repositories, possibly from different profiles. It works in two phases: every
   * repository is resolved and verified before any is closed, so a permission or rule failure in
   * the first loop leaves all of them open.
   */
  @Override
  public void closeStaging(List<String> repositoryIds, String description)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException, StagingRuleFailedException, ProfileMatchNotFoundException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    synchronized (lockObject) {
      Map<CStageRepository, CProfile> repoProfileMap = new HashMap<CStageRepository, CProfile>();

      for (String repositoryId : repositoryIds) {
        CProfile profile = getProfileForStagingRepository(repositoryId);
        final CStageRepository currentStagedRepository = verifyRepositoryForClosing(profile.getId(), repositoryId);
        repoProfileMap.put(currentStagedRepository, profile);
      }

      // The closing order follows HashMap iteration, not the order of repositoryIds. A failure
      // part-way through this loop leaves the earlier repositories closed.
      for (Map.Entry<CStageRepository, CProfile> entry : repoProfileMap.entrySet()) {
        closeStaging(entry.getValue().getId(), entry.getKey(), description);
      }
    }
  }

  /**
   * Checks the profile-level "finish" permission, then requires the repository to be in the
   * profile's open (staging) list. It then checks repository-level permission and runs the
   * profile's close rule sets plus the internal default rule set, whose failure throws
   * StagingRuleFailedException.
   */
  private CStageRepository verifyRepositoryForClosing(String profileId, String repositoryId)
      throws AccessDeniedException, StagingWorkflowNotStartedException, StagingRuleFailedException,
             StagingConfigurationException
  {
    this.checkPermission(profileId, "finish");

    CProfile profile = stagingConfiguration.readProfile(profileId);
    CStageRepository current = stageRepoListContainsRepoId(profile.getStagingRepositories(), repositoryId);

    if (current == null) {
      // A repository that exists but is already closed, grouped or unknown is reported as
      // "workflow not started".
      throw new StagingWorkflowNotStartedException(profile, repositoryId);
    }
    else {
      this.checkPermission(profileId, "finish", "nexus:stagingfinish", current);

      try {
        evaluateProfileRuleSets(profile, repositoryId, profile.getCloseRuleSets());
      }
      catch (NoSuchRepositoryException e) {
        throw new StagingConfigurationException(e);
      }
    }

    return current;
  }

  /**
   * With groupPromote false, the repository must be in the staged (closed) list and must not
   * already be grouped. With groupPromote true, it is looked up in the grouped list instead.
   */
  private CStageRepository verifyRepositoryForPromotion(CProfile profile, String repositoryId, boolean groupPromote)
      throws LicensingException, AccessDeniedException, StagingConfigurationException, StagingRuleFailedException,
             StagingWorkflowAlreadyPromotingException
  {
    this.checkPermission(profile.getId(), "promote");

    // see if we find it
    CStageRepository current = null;

    if (groupPromote) {
      current = stageRepoListContainsRepoId(profile.getGroupedRepositories(), repositoryId);
    }
    else {
      // don't promote repos already promoted to a group
      if (stageRepoListContainsRepoId(profile.getGroupedRepositories(), repositoryId) != null) {
        // A grouped repository belongs to a group repository, so promoting it on its own is
        // refused.
        throw new StagingWorkflowAlreadyPromotingException(
            "This repository has already been promoted a staging group.", profile, repositoryId);
      }

      current = stageRepoListContainsRepoId(profile.getStagedRepositories(), repositoryId);
    }

    if (current != null) {
      this.checkPermission(profile.getId(), "promote", "nexus:stagingpromote", current);

      // Refuses while a queued PromotionTask still lists this repository ID; the entry clears when
      // promotionDoneCallback runs.
      if (isPromotionExecuting(current.getId())) {
        throw new StagingWorkflowAlreadyPromotingException(profile, current.getId());
      }

      try {
        // execute promote rulesets
        evaluateProfileRuleSets(profile, repositoryId, profile.getPromoteRuleSets());
      }
      catch (NoSuchRepositoryException e) {
        throw new StagingConfigurationException(e);
      }
    }
    else {
      // Unlike the close path, a repository that is not found here is reported as a configuration
      // problem rather than as a workflow state.
      throw new StagingConfigurationException("Repository with ID='" + repositoryId + "' is not staged with profile ID='"
                                                  + profile.getId() + "'");
    }

    return current;
  }

  /**
   * Builds and submits the PromotionTask for one already-verified repository. An explicit target
   * ID takes precedence; an empty one falls back to the profile's configured promote target.
   */
  private void promoteStagingRepository(final CProfile profile, final CStageRepository cStageRepository,
                                        final String targetRepositoryId, final String description)
      throws StagingConfigurationException, AccessDeniedException, StagingWorkflowAlreadyPromotingException,
             LicensingException, StagingRuleFailedException
  {
    String repositoryId = cStageRepository.getId();

    try {
      PromotionTask pt = nexusScheduler.createTaskInstance(PromotionTask.class);
      pt.setProfile(profile);
      pt.setStageRepository(cStageRepository);
      pt.setClientInfo(clientInfoProvider.getCurrentThreadClientInfo());
      pt.setStagingRepository(stagingRepositoryManager.getRepositoryForProfile(profile, repositoryId));
      pt.setDescription(description);

      // either use the provided targetRepositoryId or use the one from the profile
      String targetRepoId = targetRepositoryId;

      if (StringUtils.isEmpty(targetRepoId)) {
        targetRepoId = profile.getPromoteTargetRepository();
      }

      // In GROUP accept mode no target repository is set on the task. Every other mode needs a
      // real target, and both empty and "_NONE_" are rejected.
      if (!AcceptMode.GROUP.name().equals(profile.getMode())) {
        // not staging group, so it needs target repo
        if (StringUtils.isEmpty(targetRepoId) || "_NONE_".equals(targetRepoId)) {
          throw new StagingConfigurationException("No target repository has been supplied!");
        }
        else {
          // A target ID the registry does not know ends in the NoSuchRepositoryException catch
          // below and is rethrown as StagingConfigurationException.
          pt.setTargetRepository(repositoryRegistry.getRepository(targetRepoId));
        }
      }

      if (!AcceptMode.GROUP.name().equals(profile.getMode())) {
        // The target must be compatible with the staging repository and must expose the
        // hosted-repository facet. This check relies on the target having been set just above,
        // which holds only outside GROUP mode.
        if (!pt.getTargetRepository().isCompatible(pt.getStagingRepository()) || !pt.getTargetRepository()
            .getRepositoryKind().isFacetAvailable(HostedRepository.class))
        {
          throw new StagingConfigurationException(
              "The target repository is not compatible with the repository to be promoted!");
        }
      }

      // The task is queued before it is submitted, so isPromotionExecuting reports the repository
      // as busy as soon as this lock is released.
      currentPromotions.add(pt);

      nexusScheduler.submit(pt.getMessage(), pt);

      getLogger().info(
          "Staging accepted from Profile ID='" + profile.getId() + "', repository ID='" + repositoryId
              + "' is being promoted to target repository ID='" + targetRepoId + "'.");
    }
    catch (NoSuchRepositoryException e) {
      throw new StagingConfigurationException(e);
    }
  }

  /**
   * Promotes one closed repository to the given target, or to the profile's default when the
   * target is empty, after the same verification used for batch promotion.
   */
  @Override
  public void promoteStagingRepository(CProfile profile, String repositoryId, String targetRepositoryId, String description)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException, StagingRuleFailedException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    getLogger().info("Staging promotion for repositoryId={}", repositoryId);

    synchronized (lockObject) {
      final CStageRepository currentStagedRepository = verifyRepositoryForPromotion(profile, repositoryId, false);
      promoteStagingRepository(profile, currentStagedRepository, targetRepositoryId, description);
    }
  }

  /**
   * Builds a new group repository from closed repositories, possibly taken from several profiles,
   * and returns the group record's ID. Every member is verified first, then the group profile and
   * the repository types are checked, and only then is any state created or changed.
   */
  @Override
  public String promoteToGroupStagingRepositories(List<String> repositoryIds, String description,
      String stagingGroupProfileId, String userId, String ipAddress) throws StagingConfigurationException, IOException,
      LicensingException, ProfileMatchNotFoundException, AccessDeniedException,
      StagingWorkflowAlreadyPromotingException, StagingRuleFailedException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    getLogger().info("Staging build profile promotion of repositoryIds={} to buildProfileId={}",
        repositoryIds, stagingGroupProfileId);

    synchronized (lockObject) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Promoting repositories: " + repositoryIds + " to staging group under profile: " +
            stagingGroupProfileId);
      }

      List<PromoteToGroupNotificationTask.RepositoryPromotionNotificationItem> promotionNotificationItems =
          new ArrayList<PromoteToGroupNotificationTask.RepositoryPromotionNotificationItem>();

      for (String repositoryId : repositoryIds) {
        // Each member's profile is looked up separately, so a single batch can draw members from
        // different profiles.
        CProfile profile = getProfileForStagingRepository(repositoryId);
        final CStageRepository currentStagedRepository = verifyRepositoryForPromotion(profile, repositoryId, false);

        try {
          promotionNotificationItems.add(new PromoteToGroupNotificationTask.RepositoryPromotionNotificationItem(
              repositoryRegistry.getRepository(repositoryId), currentStagedRepository, profile));
        }
        catch (NoSuchRepositoryException e) {
          throw new StagingConfigurationException("Unable to find repository: " + repositoryId, e);
        }
      }

      // readProfile returns null for an unknown ID but throws AccessDeniedException when the
      // caller lacks "read" on an existing profile.
      final CProfile groupProfile = readProfile(stagingGroupProfileId);

      if (groupProfile == null) {
        throw new ProfileMatchNotFoundException("Build Promotion Profile with ID='" + stagingGroupProfileId +
            "' does not exist.");
      }

      // Only a profile whose accept mode is GROUP can hold the group repository.
      if (!AcceptMode.GROUP.name().equals(groupProfile.getMode())) {
        throw new ProfileMatchNotFoundException("Staging profile with ID='" + stagingGroupProfileId +
            "' is not a Build Promotion Profile (does not have accept mode of " + AcceptMode.GROUP + ").");
      }

      final String groupRepoType = groupProfile.getRepositoryType();

      // Every member's profile must have the same repository type as the group profile; one
      // mismatch aborts the whole call before anything is created.
      for (PromoteToGroupNotificationTask.RepositoryPromotionNotificationItem item : promotionNotificationItems) {
        String repoType = item.getProfile().getRepositoryType();

        if (!groupRepoType.equals(repoType)) {
          throw new StagingConfigurationException(
              "Promoted repository and build promotion profile type mismatch. Group type: " + groupRepoType +
              ", repository " + item.getRepository().getId() + " type: " + repoType
          );
        }
      }

      String templateId = stagingRepositoryIDBuilder.nameToId(groupProfile.getName());

      // The group ID is formed the same way as in startStaging: nameToId of the group profile
      // name, a dash, and the next number. The created and closed times are equal because the
      // group is closed from the start.
      final String id = getNextId(templateId);
      final long currentTime = System.currentTimeMillis();

      final CStageRepository stagingGroupRepo = new CStageRepository();

      stagingGroupRepo.setCreated(currentTime);
      stagingGroupRepo.setId(templateId + "-" + id);
      // Null user or address values show as "unknown" in the name, while an empty string is shown
      // as is.
      stagingGroupRepo.setName(groupProfile.getName() + "-" + id + " (u:" + (userId == null ? "unknown" : userId) +
          ", a:" + (ipAddress == null ? "unknown" : ipAddress) + ")");
      stagingGroupRepo.setClosed(currentTime);
      stagingGroupRepo.setDescription(description);
      
      // The userId and ip conditions are added only when the values are non-empty. Without a
      // userId condition, isRepositoryOwner never matches this group record, so only admin-level
      // permissions reach it.
      if (!StringUtils.isEmpty(userId)) {
        CCondition cond = new CCondition();
        cond.setType("userId");
        cond.setValue(userId);
        stagingGroupRepo.addCondition(cond);
      }

      if (!StringUtils.isEmpty(ipAddress)) {
        CCondition cond = new CCondition();
        cond.setType("ip");
        cond.setValue(ipAddress);
        stagingGroupRepo.addCondition(cond);
      }

      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Creating group for profile: " + groupProfile.getName());
      }

      // The Nexus group repository is created with the requested IDs as its members, in the
      // caller's order.
      GroupRepository stagingNexusGroupRepo = stagingRepositoryManager.createCurrentRepositoryGroupForProfile(
          groupProfile, stagingGroupRepo, repositoryIds);

      // The group record goes straight into the group profile's staged list, not its staging list.
      groupProfile.addStagedRepository(stagingGroupRepo);

      try {
        stagingConfiguration.updateProfile(groupProfile);
      }
      catch (InvalidConfigurationException e) {
        throw new StagingConfigurationException(e);
      }

      for (PromoteToGroupNotificationTask.RepositoryPromotionNotificationItem item : promotionNotificationItems) {
        final CStageRepository stageRepository = item.getCStageRepository();
        // The owning profile is re-read for each item because several members may share one
        // profile; reading it again picks up the previous iteration's saved change instead of
        // overwriting it.
        final CProfile profile = stagingConfiguration.readProfile(item.getProfile().getId());

        profile.removeStagedRepository(stageRepository);
        profile.addGroupedRepository(stageRepository);

        // The parent ID links each member to the group; a recursive drop follows this link to drop
        // the group first.
        stageRepository.setParentId(stagingGroupRepo.getId());

        try {
          stagingConfiguration.updateProfile(profile);
        }
        catch (InvalidConfigurationException e) {
          throw new StagingConfigurationException(e);
        }
      }

      // The created event is posted with explicitlyCreated set to true for the group repository.
      eventBus.post(new StagingRepositoryCreatedEvent(this, groupProfile, stagingNexusGroupRepo.getId(), true));

      getLogger().debug("Sending notification of promotion to group.");

      PromoteToGroupNotificationTask notificationTask =
          nexusScheduler.createTaskInstance(PromoteToGroupNotificationTask.class);

      notificationTask.setDescription(description);
      notificationTask.setTargetGroupRepository(stagingNexusGroupRepo);
      notificationTask.setTargetStageGroupRepository(stagingGroupRepo);
      notificationTask.setRepoNotificationItems(promotionNotificationItems);
      notificationTask.setClientInfo(clientInfoProvider.getCurrentThreadClientInfo());

      nexusScheduler.submit(notificationTask.getMessage(), notificationTask);

      return stagingGroupRepo.getId();
    }
  }

  /**
   * Promotes each listed repository to its own profile's default target. It uses the same
   * two-phase pattern as batch close: all repositories are verified first, then promoted in
   * HashMap iteration order.
   */
  @Override
  public void promoteStagingRepositories(List<String> repositoryIds, String description)
      throws LicensingException, ProfileMatchNotFoundException, AccessDeniedException,
             StagingWorkflowAlreadyPromotingException, StagingConfigurationException, StagingRuleFailedException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    getLogger().info("Staging promotion for repositoryIds={}", repositoryIds);

    synchronized (lockObject) {
      Map<CStageRepository, CProfile> repoProfileMap = new HashMap<CStageRepository, CProfile>();

      for (String repositoryId : repositoryIds) {
        CProfile profile = getProfileForStagingRepository(repositoryId);
        final CStageRepository currentStagedRepository = verifyRepositoryForPromotion(profile, repositoryId, false);
        repoProfileMap.put(currentStagedRepository, profile);
      }

      // all okay, do it
      for (Map.Entry<CStageRepository, CProfile> entry : repoProfileMap.entrySet()) {
        promoteStagingRepository(entry.getValue(), entry.getKey(), null, description);
      }
    }
  }

  /**
   * Linear scan of the in-flight tasks; a single task may cover several repository IDs, and a
   * match in any of them counts.
   */
  @Override
  public boolean isPromotionExecuting(String stagedRepositoryId) {
    for (PromotionTask promotion : currentPromotions) {
      if (promotion.getRepositoryIds().contains(stagedRepositoryId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Resolves the owning profile among the readable profiles, then delegates to the profile
   * overload, which checks the license again and re-reads the profile.
   */
  @Override
  public void dropStagingRepository(String repositoryId, String description, boolean fromTask, boolean notify,
                                    boolean recursive)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException, ProfileMatchNotFoundException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    dropStagingRepository(getProfileForStagingRepository(repositoryId), repositoryId, description, fromTask, notify,
        recursive);
  }

  /**
   * Drops each repository independently as a user action with notification and no recursion. A
   * failure stops the loop and leaves the earlier repositories dropped.
   */
  @Override
  public void dropStagingRepositories(List<String> repositoryIds, String description)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException, ProfileMatchNotFoundException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    for (String repoId : repositoryIds) {
      dropStagingRepository(repoId, description, false, true, false);
    }
  }

  @Override
  public void dropStagingRepository(CProfile profile, String repositoryId, String description, boolean fromTask,
                                    boolean notify, boolean recursive)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException
  {
    // check license
    licenseManager.verifyLicenseAndFeature(feature);

    // reload is true here, so the stored profile is used rather than the caller's instance.
    dropStagingRepository(profile, repositoryId, description, fromTask, notify, recursive, true);
  }

  /**
   * fromTask skips every permission check as well as the guard against dropping grouped
   * repositories. notify controls the removal event and the notification task, recursive drops the
   * parent group first, and reload re-reads the profile before editing it.
   */
  private void dropStagingRepository(CProfile profile, String repositoryId, String description, boolean fromTask,
                                    boolean notify, boolean recursive, boolean reload)
      throws StagingWorkflowException, StagingConfigurationException, AccessDeniedException, IOException,
             LicensingException
  {
    getLogger().info("Dropping staging repositoryId={}", repositoryId);

    if (reload) {
      profile = stagingConfiguration.readProfile(profile.getId());
    }

    if (!fromTask) {
      this.checkPermission(profile.getId(), "drop");
    }

    // User-initiated drops of a grouped member are refused; the group has to be dropped instead.
    if ((stageRepoListContainsRepoId(profile.getGroupedRepositories(), repositoryId) != null) && !fromTask) {
      // don't drop repos already promoted to a group
      throw new StagingWorkflowAlreadyPromotingException(
          "This repository has already been promoted to a staging group.", profile, repositoryId);
    }

    CStageRepository current = null;

    // The record may sit in any of the three lists, so all of them are searched together.
    List<CStageRepository> repos = new ArrayList<CStageRepository>();
    repos.addAll(profile.getStagingRepositories());
    repos.addAll(profile.getStagedRepositories());
    repos.addAll(profile.getGroupedRepositories());

    current = stageRepoListContainsRepoId(repos, repositoryId);

    if (!fromTask && current != null) {
      this.checkPermission(profile.getId(), "drop", "nexus:stagingdrop", current);
    }

    if (current != null) {
      try {
        // Drops the parent group through the public path, which resolves the group's own profile.
        // Dropping a group moves its members back to their staged lists, and this may rewrite this
        // same profile.
        if (recursive && current.getParentId() != null) {
          try {
            dropStagingRepository(current.getParentId(), description, fromTask, notify, recursive);
          }
          catch(ProfileMatchNotFoundException e) {
            // A parent whose profile cannot be found is only logged, and dropping this repository
            // continues.
            getLogger().error("Unable to find profile, can't delete staging repository: " + current.getParentId());
          }

          // The parent drop may have saved this profile, so it is read again before it is edited below.
          if (reload) {
            profile = stagingConfiguration.readProfile(profile.getId());
            repos.clear();
            repos.addAll(profile.getStagingRepositories());
            repos.addAll(profile.getStagedRepositories());
            repos.addAll(profile.getGroupedRepositories());
            current = stageRepoListContainsRepoId(repos, repositoryId);
          }
        }

        Repository repository = repositoryRegistry.getRepository(repositoryId);

        // Dropping a group first returns each member to its profile's staged list and clears the
        // member's parent link, so the members survive as closed repositories.
        if (GroupRepository.class.isInstance(repository)) {
          GroupRepository groupRepo = repository.adaptToFacet(GroupRepository.class);

          List<String> memberRepoIds = groupRepo.getMemberRepositoryIds();

          for (String memberRepoId : memberRepoIds) {
            try {
              CProfile memberRepoProfile = getProfileForStagingRepository(memberRepoId);

              // When a member belongs to the profile being edited, the in-memory instance is
              // reused so that the save at the end of the drop includes the member's move rather
              // than a stale copy.
              if (memberRepoProfile.getId().equals(profile.getId())) {
                memberRepoProfile = profile;
              }

              CStageRepository memberStageRepository =
                  stageRepoListContainsRepoId(memberRepoProfile.getGroupedRepositories(), memberRepoId);

              // A member that is not in its profile's grouped list is logged and skipped; the
              // group is still dropped.
              if (memberStageRepository == null) {
                getLogger().error(
                    "Could not find grouped repository: " + memberRepoId + " in profile: " + memberRepoProfile.getName()
                );
                continue;
              }

              memberStageRepository.setParentId(null);

              memberRepoProfile.removeGroupedRepository(memberStageRepository);
              memberRepoProfile.addStagedRepository(memberStageRepository);

              stagingConfiguration.updateProfile(memberRepoProfile);
            }
            catch (ProfileMatchNotFoundException e) {
              getLogger().error(
                  "Failed to change the status of: " + memberRepoId + ", could not find the staging profile.", e);
            }
          }
        }

        if (notify) {
          // The contents are enumerated while the repository is still registered, before
          // dropStageRepository runs.
          List<StagingArtifactItem> stagedItems = enumerateStagingRepositoryContents(repository);
          eventBus.post(new StagingRepositoryItemBatchEventRemoved(repository, toPathList(stagedItems)));
        }

        // drop from staged
        stagingRepositoryManager.dropStageRepository(profile, current.getId());

        // It worked, so remove it from the profile lists
        profile.removeStagingRepository(current);
        // The record is removed from all three lists because it may be in any one of them.
        profile.removeStagedRepository(current);
        profile.removeGroupedRepository(current);

        stagingConfiguration.updateProfile(profile);

        eventBus.post(new StagingRepositoryDroppedEvent(this, profile, repositoryId));

        // The drop notification task receives the dropped record and the profile as just saved.
        if (notify) {
          StagingRepositoryDropNotificationTask task =
              nexusScheduler.createTaskInstance(StagingRepositoryDropNotificationTask.class);

          task.setStagedRepository(current);
          task.setProfile(profile);
          task.setDescription(description);
          task.setClientInfo(clientInfoProvider.getCurrentThreadClientInfo());

          nexusScheduler.submit(task.getMessage(), task);
        }

        getLogger()
            .info(
                "Staging repository from Profile ID='" + profile.getId() + "', repository ID='" + repositoryId
                    + "' is being dropped.");
      }
      catch (NoSuchRepositoryException e) {
        throw new StagingConfigurationException(e);
      }
      catch (InvalidConfigurationException e) {
        throw new StagingConfigurationException(e);
      }
    }
    else {
      current = stageRepoListContainsRepoId(profile.getStagedRepositories(), repositoryId);

      if (!fromTask && current != null) {
        this.checkPermission(profile.getId(), "drop", "nexus:stagingdrop", current);
      }

      if (current != null) {
        // drop from staged
        stagingRepositoryManager.dropStageRepository(profile, current.getId());

        // It worked, so remove it from the staged list
        profile.removeStagedRepository(current);

        try {
          stagingConfiguration.updateProfile(profile);
        }
        catch (InvalidConfigurationException e) {
          throw new StagingConfigurationException(e);
        }

        getLogger().info(
            "Staged repository from Profile ID='" + profile.getId() + "', repository ID='" + repositoryId
                + "' is being dropped.");

        return;
      }
      else {
        // An ID that is absent from the profile's lists ends here with
        // StagingConfigurationException.
        throw new StagingConfigurationException("Repository with ID='" + repositoryId + "' is not staged with profile ID='"
                                                    + profile.getId() + "'");
      }
    }
  }

  /**
   * Searches only the profile's open (staging) list, so closed or grouped repositories yield
   * NoSuchRepositoryException. It iterates over a copy of that list.
   */
  @Override
  public Repository getRepositoryById(final CProfile profile, final String repositoryId)
      throws NoSuchRepositoryException
  {
    List<CStageRepository> stagingRepositories = new ArrayList<CStageRepository>(profile.getStagingRepositories());
    for (Iterator<CStageRepository> iterator = stagingRepositories.iterator(); iterator.hasNext(); ) {
      CStageRepository repo = iterator.next();
      if (repo.getId().equals(repositoryId)) {
        return repositoryRegistry.getRepository(repo.getId());
      }
    }
    throw new NoSuchRepositoryException("Open staging repository with ID=\"" + repositoryId + "\"  not found!", null);
  }

  /**
   * Auto staging applies only to write actions, and only when it is enabled globally and not
   * disabled on the selected profile; read actions never open a new repository.
   */
  @Override
  public Repository getRepositoryForDeployRequest(DeployRequest req)
      throws ProfileSelectionException, StagingWorkflowException, StagingConfigurationException,
             AccessDeniedException, IOException, LicensingException
  {
    synchronized (lockObject) {
      // select the best matching profile
      CProfile profile = profileSelector.getProfile(req);

      return getRepositoryForDeployRequest(req, profile,
          !req.getAction().isReadAction() && stagingConfiguration.isAutoStagingEnabled() && !profile.isAutoStagingDisabled());
    }
  }

  /**
   * Java monitors are reentrant, so taking lockObject again here is harmless when the public
   * overload already holds it.
   */
  protected Repository getRepositoryForDeployRequest(DeployRequest req, final CProfile profile,
                                                     boolean autoStagingEnabled)
      throws ProfileSelectionException, StagingWorkflowException, StagingConfigurationException, AccessDeniedException,
             IOException, LicensingException
  {
    synchronized (lockObject) {
      try {
        // select best matching in-progress staging repository for this request
        CStageRepository stagingRepo = profileSelector.getStagingRepository(req, profile);

        if (stagingRepo == null) {
          if (!autoStagingEnabled) {
            // With no open repository and auto staging off, the deploy fails with a
            // workflow-not-started error whose repository ID is "new".
            throw new StagingWorkflowNotStartedException(profile, "new");
          }
          else {
            if (getLogger().isDebugEnabled()) {
              getLogger().info("AUTO Staging enabled, doing startStaging() on the fly.");
            }
            // The implicit start reuses startStaging with explicitlyCreated false, so the record
            // is marked as implicitly created.
            stagingRepo = startStaging(profile, req, "Implicitly created (auto staging).", false);
          }
        }

        // Maps the chosen record to its Nexus repository; a missing one is rethrown as
        // StagingConfigurationException.
        return stagingRepositoryManager.getRepositoryForProfile(profile, stagingRepo.getId());
      }
      catch (NoSuchRepositoryException e) {
        throw new StagingConfigurationException(e);
      }
    }
  }

  /**
   * Drains grouped, then staged, then open repositories by dropping the first element each time.
   * reload is false, so each drop edits this same instance and the loop sees its list shrink;
   * fromTask true skips the permission checks.
   */
  @Override
  public void dropProfileRepositories(CProfile profile)
      throws StagingConfigurationException, IOException, AccessDeniedException, ProfileMatchNotFoundException,
             StagingWorkflowException, LicensingException
  {
    while (!profile.getGroupedRepositories().isEmpty()) {
      dropStagingRepository(profile, profile.getGroupedRepositories().get(0).getId(),
          "Dropping profile configuration: " + profile.getId(), true, true, true, false);
    }

    while (!profile.getStagedRepositories().isEmpty()) {
      dropStagingRepository(profile, profile.getStagedRepositories().get(0).getId(),
          "Dropping profile configuration: " + profile.getId(), true, true, true, false);
    }

    while (!profile.getStagingRepositories().isEmpty()) {
      dropStagingRepository(profile, profile.getStagingRepositories().get(0).getId(),
          "Dropping profile configuration: " + profile.getId(), true, true, true, false);
    }

    // Clears the lists explicitly and saves, so the stored profile ends up with no repositories
    // even if a list instance was shared.
    profile.getGroupedRepositories().clear();
    profile.getStagedRepositories().clear();
    profile.getStagingRepositories().clear();

    try {
      stagingConfiguration.updateProfile(profile);
    }
    catch (InvalidConfigurationException e) {
      throw new StagingConfigurationException(e);
    }

    getLogger().info(
        "All staged or staging repositories from Profile ID='" + profile.getId() + "', have been dropped.");
  }

  /**
   * Persists the new profile and announces it; no permission is checked in this method.
   */
  @Override
  public CProfile createProfile(CProfile profile)
      throws InvalidConfigurationException
  {
    stagingConfiguration.createProfile(profile);

    eventBus.post(new StagingProfileAddedEvent(this, profile));

    return profile;
  }

  @Override
  public void deleteProfile(String profileId)
      throws StagingConfigurationException, AccessDeniedException, IOException
  {
    // Goes through readProfile, so deleting needs "read" permission on the profile; an unknown ID
    // throws StagingConfigurationException.
    CProfile profile = readProfile(profileId);

    if (profile == null) {
      throw new StagingConfigurationException("Staging profile with ID='" + profileId + "' does not exist.");
    }

    // The configuration entry is removed first. The scheduled ProfileDeleteTask receives the
    // profile object as it was read before deletion.
    stagingConfiguration.deleteProfile(profile.getId());

    ProfileDeleteTask task = nexusScheduler.createTaskInstance(ProfileDeleteTask.class);

    task.setProfile(profile);

    nexusScheduler.submit(task.getMessage(), task);

    getLogger().info("Deleting Profile ID='" + profileId + "'.");

    eventBus.post(new StagingProfileRemovedEvent(this, profile));
  }

  /**
   * Returns null for an unknown profile without any permission check. Otherwise the caller needs
   * "read" on that profile, or AccessDeniedException is thrown.
   */
  @Override
  public CProfile readProfile(String profileId)
      throws AccessDeniedException
  {
    CProfile profile = stagingConfiguration.readProfile(profileId);

    if (profile != null) {
      this.checkPermission(profile.getId(), "read");
    }

    return profile;
  }

  /**
   * Profiles the caller cannot read are left out silently instead of failing the listing.
   */
  @Override
  public List<CProfile> listProfiles() {
    List<CProfile> result = new ArrayList<CProfile>();

    for (CProfile profile : stagingConfiguration.listProfiles()) {
      try {
        this.checkPermission(profile.getId(), "read");
        result.add(profile);
      }
      catch (AccessDeniedException e) {
        // skip
      }
    }

    return result;
  }

  /**
   * Persists and returns the same instance; no event is posted here.
   */
  @Override
  public CProfile updateProfile(CProfile profile)
      throws AccessDeniedException, InvalidConfigurationException
  {
    stagingConfiguration.updateProfile(profile);

    return profile;
  }

  /**
   * Removing the task first lets the repositories be promoted or dropped again. A promoted event
   * is then posted for each repository ID the task covered.
   */
  @Override
  public void promotionDoneCallback(PromotionTask task) {
    currentPromotions.remove(task);

    for (String repositoryId : task.getRepositoryIds()) {
      eventBus.post(new StagingRepositoryPromotedEvent(this, task.getProfile(), repositoryId));
    }
  }

  /**
   * Returns the first record whose ID equals the given one, or null when none does; records in the
   * list must have non-null IDs.
   */
  protected CStageRepository stageRepoListContainsRepoId(List<CStageRepository> reposes, String repositoryId) {
    for (CStageRepository repo : reposes) {
      if (repo.getId().equals(repositoryId)) {
        return repo;
      }
    }

    return null;
  }

  /**
   * Returns the value of the first condition with the given type, or the default when none
   * matches; later duplicates of that type are ignored.
   */
  protected String getConditionValue(CStageRepository repo, String condType, String defaultValue) {
    for (CCondition condition : repo.getConditions()) {
      if (condition.getType().equals(condType)) {
        return condition.getValue();
      }
    }

    return defaultValue;
  }

  /**
   * Repository-level check. The profile method permission is required first, then profile-level
   * admin or ownership, then either the privilege's "<method>admin" form or all three of profile
   * "read", the privilege's "create" form and ownership. For method "finish" and privilege
   * "nexus:stagingfinish", the admin form is built from "finishadmin".
   */
  protected void checkPermission(String profileId, String method, String priv, CStageRepository repo)
      throws AccessDeniedException
  {
    Preconditions.checkNotNull(repo);
    this.checkPermission(profileId, method);
    this.checkProfilePermission(profileId, method, repo);

    // the user has admin for read, create, update, and delete for all staging repos of the profile
    String permString = StagingPrivilegeDescriptor.appendMethodToPermission(priv, method + "admin");

    if (itemAuthorizer.authorizePermission(permString)) {

      getLogger().debug("Grant user admin access '{}', to '{}'", permString, repo.getId());

      // have permission
      return;
    }

    // has create and read for their own
    permString = StagingPrivilegeDescriptor.buildPermission(profileId, "read");

    if (!itemAuthorizer.authorizePermission(permString)) {
      // don't have permission
      throw new AccessDeniedException(null, "Illegal access of staging profile '" + profileId + "'");
    }

    if (!itemAuthorizer.authorizePermission(StagingPrivilegeDescriptor.appendMethodToPermission(priv, "create")))
    {
      throw new AccessDeniedException(null,
          "Illegal access of staging profile '" + profileId + "', user doesn't have '" + priv + ":read'");
    }


    if (!isRepositoryOwner(repo)) {
      // Builds a user label for the error message from the principal, or from String.valueOf of
      // the subject, which gives "null" when there is no subject.
      Subject subject = SecurityUtils.getSubject();

      String userName;

      if (subject != null && subject.getPrincipal() != null) {
        userName = subject.getPrincipal().toString();
      }
      else {
        // toStrings subject
        userName = String.valueOf(subject);
      }

      throw new AccessDeniedException(
          null,
          "Illegal access of staging repo: '" + repo.getId()
              + "' for '" + userName + "'"
      );
    }
  }

  /**
   * Passes when the caller has the profile-level "<method>admin" permission or owns the
   * repository, and throws otherwise.
   */
  protected void checkProfilePermission(final String profileId, final String method, final CStageRepository repo)
      throws AccessDeniedException
  {
    // the user has admin can read, create, update, and delete  any staging repository for the profile
    String permString = StagingPrivilegeDescriptor.buildPermission(profileId, method + "admin");

    if (itemAuthorizer.authorizePermission(permString)) {
      getLogger().debug("Grant user admin access '{}', '{}'", permString, profileId);

      // the user has admin for read, create, update, method delete for all staging repos of the profile
      return;
    }

    boolean own = isRepositoryOwner(repo);

    if (!own) {
      throw new AccessDeniedException(null, "Illegal access of staging profile: '" + profileId
          + "' and repository: '" + repo.getId() + "'");
    }

    getLogger().debug("Grant user owner access '{}', '{}'", permString, repo.getId());

    // has permission
  }

  /**
   * Ownership means a "userId" condition on the record equals the current principal's string form.
   * A missing subject or principal never owns anything, and with several userId conditions any one
   * match is enough.
   */
  private boolean isRepositoryOwner(final CStageRepository repo) {
    Subject subject = SecurityUtils.getSubject();

    if (subject != null && subject.getPrincipal() != null) {
      String userId = Preconditions.checkNotNull(subject.getPrincipal().toString());

      for (CCondition condition : repo.getConditions()) {
        Preconditions.checkNotNull(condition);

        if ("userId".equals(condition.getType())) {
          if (userId.equals(condition.getValue())) {
            return true;
          }
          else {
            getLogger().debug("Not '{}' staging repository owner: '{}'", repo.getId(), userId);
          }
        }
      }
    }
    return false;
  }
  /**
   * Profile-level check using the permission built from the profile ID and method name, such as
   * "stage", "finish", "promote", "drop" or "read".
   */
  protected void checkPermission(String profileId, String method)
    throws AccessDeniedException {

    String permString = StagingPrivilegeDescriptor.buildPermission(profileId, method);

    if (!itemAuthorizer.authorizePermission(permString)) {
      // don't have permission
      throw new AccessDeniedException(null, "Illegal access of staging profile '" + profileId + "'");
    }
  }

  /**
   * Searches only the profiles the caller may read, in listing order, checking the open, then
   * closed, then grouped lists; the first profile that holds the ID wins.
   */
  @Override
  public CProfile getProfileForStagingRepository(String repositoryId)
      throws ProfileMatchNotFoundException {
    for (CProfile profile : listProfiles()) {
      for (CStageRepository stagingRepository : profile.getStagingRepositories()) {
        if (stagingRepository.getId().equals(repositoryId)) {
          return profile;
        }
      }

      for (CStageRepository stagingRepository : profile.getStagedRepositories()) {
        if (stagingRepository.getId().equals(repositoryId)) {
          return profile;
        }
      }

      for (CStageRepository stagingRepository : profile.getGroupedRepositories()) {
        if (stagingRepository.getId().equals(repositoryId)) {
          return profile;
        }
      }
    }

    throw new ProfileMatchNotFoundException("Could not find a matching staging profile for staging repository '" +
        repositoryId + "'.");
  }

  /**
   * Unlike getProfileForStagingRepository, this uses the unfiltered configuration listing and
   * checks no permissions. A null ID fails fast through checkNotNull.
   */
  @Override
  public CStageRepository getStageRepositoryById(final String repositoryId)
      throws NoSuchRepositoryException
  {
    Preconditions.checkNotNull(repositoryId);
    List<CProfile> profiles = stagingConfiguration.listProfiles();

    for (CProfile profile : profiles) {
      for (CStageRepository repo : profile.getStagingRepositories()) {
        if (repositoryId.equals(repo.getId())) {
          return repo;
        }
      }

      for (CStageRepository repo : profile.getStagedRepositories()) {
        if (repositoryId.equals(repo.getId())) {
          return repo;
        }
      }

      for (CStageRepository repo : profile.getGroupedRepositories()) {
        if (repositoryId.equals(repo.getId())) {
          return repo;
        }
      }
    }

    throw new NoSuchRepositoryException(repositoryId);
  }

  /**
   * Evaluates the listed rule sets in order, skipping IDs with no stored rule set, then the
   * internal default set. The first failing set throws StagingRuleFailedException, so the rule
   * sets after it are not run.
   */
  private List<RuleSetResult<StagingRule>> evaluateProfileRuleSets(CProfile profile,
                                                                   String repositoryId,
                                                                   List<String> ruleSetIds)
      throws StagingRuleFailedException, NoSuchRepositoryException
  {
    ArrayList<RuleSetResult<StagingRule>> result = new ArrayList<RuleSetResult<StagingRule>>();

    for (String ruleSetId : ruleSetIds) {
      CStagingRuleSet cRuleSet = stagingConfiguration.readRuleSet(ruleSetId);

      if (cRuleSet != null) {
        evaluateRuleSet(profile, repositoryId, cRuleSet);
      }
    }

    evaluateRuleSet(profile, repositoryId, createDefaultRuleset());

    return result;
  }

  /**
   * Builds a rule set from the enabled rules only. Each rule gets the staging repository and the
   * promote target, which stays null when the profile's target is "_NONE_" or the profile is in
   * GROUP mode.
   */
  private RuleSetResult<StagingRule> evaluateRuleSet(CProfile profile, String repositoryId, CStagingRuleSet cRuleSet)
      throws NoSuchRepositoryException, StagingRuleFailedException
  {
    StagingRuleSet ruleSet = stagingRuleFactory.createStaingRuleSet(cRuleSet.getId(), cRuleSet.getName(),
        cRuleSet.getDescription());

    if (getLogger().isDebugEnabled()) {
      getLogger().debug("About to run ruleset: " + ruleSet.getId());
    }

    for (CStagingRule cRule : cRuleSet.getRules()) {
      if (!cRule.isEnabled()) {
        if (getLogger().isDebugEnabled()) {
          getLogger().debug("Skipping rule: " + cRule.getName() + " it is disabled.");
        }

        continue;
      }

      Repository promoteTarget = null;
      if (!"_NONE_".equals(profile.getPromoteTargetRepository()) &&
          !AcceptMode.GROUP.name().equals(profile.getMode())) {
        // The target is looked up again for each rule; an unknown target ID propagates as
        // NoSuchRepositoryException.
        promoteTarget = repositoryRegistry.getRepository(profile.getPromoteTargetRepository());
      }

      StagingRule rule = stagingRuleFactory.createStagingRule(cRule.getName(), cRule.getType(),
          stagingRepositoryManager.getRepositoryForProfile(profile, repositoryId), promoteTarget
      );
      ruleSet.add(rule);
    }

    RuleSetResult<StagingRule> ruleSetResult = ruleSet.evaluate();

    if (!ruleSetResult.isSuccessful()) {
      // The failure carries the full rule set result and the staging repository's display name.
      throw new StagingRuleFailedException("There are failed rules.", ruleSetResult, repositoryRegistry.getRepository(
              repositoryId).getName());
    }

    return ruleSetResult;
  }

  /**
   * A new instance is built on each call, holding one enabled rule of type "RepositoryWritePolicy"
   * that is evaluated after every configured rule set.
   */
  private CStagingRuleSet createDefaultRuleset() {
    CStagingRuleSet cRuleSet = new CStagingRuleSet();

    cRuleSet.setId("nx-internal-ruleset");
    cRuleSet.setName("Nexus internal ruleset");
    cRuleSet.setDescription("Nexus internal ruleset");

    CStagingRule rule = new CStagingRule();
    rule.setEnabled(true);
    rule.setName("RepositoryWritePolicy");
    rule.setType("RepositoryWritePolicy");

    cRuleSet.addRule(rule);

    return cRuleSet;
  }

  /**
   * Kept as a protected hook; it delegates to the ID builder for the number appended after the
   * template ID.
   */
  protected String getNextId(String templateId) throws StagingConfigurationException
  {
    return stagingRepositoryIDBuilder.getId(templateId);
  }

  /**
   * Filters user visibility of staging repositories
   *
   * @param repos staging repositories that are being filtered
   * @return filtered list
   */
  @Override
  public List<CStageRepository> filterStageRepositories(List<CStageRepository> repos) {
    if (itemAuthorizer.authorizePermission(
        StagingPrivilegeDescriptor.appendMethodToPermission("nexus:stagingprofilerepos", "admin")))
    {
      return repos;
    }

    // Otherwise the caller's list is edited in place to keep only owned repositories, and the same
    // list is returned, so it must support Iterator.remove.
    final Iterator<CStageRepository> it = repos.iterator();
    while (it.hasNext()) {
      final CStageRepository repo = it.next();
      if (!isRepositoryOwner(repo)) {
        it.remove();
      }
    }
    return repos;
  }

  @VisibleForTesting
  void setItemAuthorizer(final NexusItemAuthorizer authorizer) {
    itemAuthorizer = authorizer;
  }

  /**
   * Walks the repository from the root path with the default filter and returns the flat artifact
   * list collected by the processor.
   */
  protected List<StagingArtifactItem> enumerateStagingRepositoryContents(Repository stagingRepository) {
    FlatArtifactListRepositoryWalkerProcessor processor = new FlatArtifactListRepositoryWalkerProcessor();

    WalkerContext context =
        new DefaultWalkerContext(stagingRepository, new ResourceStoreRequest("/"),
            new DefaultStoreWalkerFilter());

    context.getProcessors().add(processor);

    walker.walk(context);

    return processor.getArtifacts();
  }

  /**
   * Keeps the input order and returns one path per item.
   */
  protected List<String> toPathList(List<StagingArtifactItem> artifactItems) {
    ArrayList<String> result = new ArrayList<String>(artifactItems.size());
    for (StagingArtifactItem item : artifactItems) {
      result.add(item.getPath());
    }
    return result;
  }
}
