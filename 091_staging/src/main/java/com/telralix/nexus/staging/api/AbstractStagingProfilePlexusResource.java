/*
 * Base for REST resources that address one staging profile, with profile and repository ids taken
 * from request attributes. It converts between the stored CProfile and StagingProfileDTO in both
 * directions. It also builds a StagingProfileRepositoryDTO for a single staging repository from
 * the profile, the repository record and live registry data. validateProfile checks a profile's
 * template and target groups, stopping at the first error. getProfile and updateProfile wrap the
 * StagingManager and map a missing profile, access denial and invalid configuration onto REST
 * errors.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingProfileDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileRepositoryDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileRequestDTO;
import com.telralix.nexus.staging.persist.StagingValidationResponse;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Date;

import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.NoSuchRepositoryAccessException;
import org.sonatype.nexus.rest.RepositoryURLBuilder;
import org.sonatype.nexus.templates.NoSuchTemplateIdException;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

public abstract class AbstractStagingProfilePlexusResource
    extends AbstractStagingPlexusResource
{
  /**
   * Attribute key that getProfileId reads from the request; REPOSITORY_ID_KEY plays the same role
   * for getRepositoryId.
   */
  public static final String PROFILE_ID_KEY = "profileIdKey";

  public static final String REPOSITORY_ID_KEY = "repositoryIdKey";

  @Requirement(role = RepositoryURLBuilder.class)
  private RepositoryURLBuilder repositoryUrlBuilder;

  protected RepositoryURLBuilder getRepositoryURLBuilder() {
    return this.repositoryUrlBuilder;
  }

  /**
   * Returns null when the attribute is absent, which getProfile then passes to the manager.
   */
  protected String getProfileId(Request request) {
    return (String) request.getAttributes().get(PROFILE_ID_KEY);
  }

  protected String getRepositoryId(Request request) {
    return (String) request.getAttributes().get(REPOSITORY_ID_KEY);
  }

  /**
   * The default payload is a profile request; the bulk action base overrides this again with its
   * action request.
   */
  @Override
  public Object getPayloadInstance() {
    return new StagingProfileRequestDTO();
  }

  /**
   * Copies scalar settings, then appends each list entry one by one. The DTO's staging and staged
   * repository ids, order and in-progress flag are not read, so the result carries configuration
   * only.
   */
  protected CProfile restToNexusModel(StagingProfileDTO resource) {
    CProfile profile = new CProfile();
    profile.setId(resource.getId());
    profile.setName(resource.getName());
    profile.setRepositoryTargetId(resource.getRepositoryTargetId());
    profile.setRepositoryTemplateId(resource.getRepositoryTemplateId());
    profile.setRepositoryType(resource.getRepositoryType());

    profile.setFinishNotifyEmails(resource.getFinishNotifyEmails());
    profile.setPromotionNotifyEmails(resource.getPromotionNotifyEmails());
    profile.setDropNotifyEmails(resource.getDropNotifyEmails());
    profile.setAutoStagingDisabled(resource.isAutoStagingDisabled());
    profile.setRepositoriesSearchable(resource.isRepositoriesSearchable());
    profile.setPromoteTargetRepository(resource.getPromotionTargetRepository());

    profile.setDropNotifyCreator(resource.isDropNotifyCreator());
    profile.setFinishNotifyCreator(resource.isFinishNotifyCreator());
    profile.setPromotionNotifyCreator(resource.isPromotionNotifyCreator());
    profile.setMode(resource.getMode());

    for (String group : resource.getTargetGroups()) {
      profile.addTargetGroup(group);
    }
    for (String role : resource.getFinishNotifyRoles()) {
      profile.addFinishNotifyRole(role);
    }
    for (String role : resource.getPromotionNotifyRoles()) {
      profile.addPromotionNotifyRole(role);
    }
    for (String role : resource.getDropNotifyRoles()) {
      profile.addDropNotifyRole(role);
    }
    for (String id : resource.getCloseRuleSets()) {
      profile.addCloseRuleSet(id);
    }
    for (String id : resource.getPromoteRuleSets()) {
      profile.addPromoteRuleSet(id);
    }
    return profile;

  }

  /**
   * The resource URI is a child reference of this resource named by the profile id. The deploy URI
   * comes from the repository type through createDeployReference.
   */
  protected StagingProfileDTO nexusToRestModel(CProfile profile, Request request) {
    StagingProfileDTO dto = new StagingProfileDTO();
    dto.setResourceURI(createChildReference(request, this, profile.getId()).toString());
    dto.setId(profile.getId());
    dto.setName(profile.getName());
    dto.setRepositoryTargetId(profile.getRepositoryTargetId());
    dto.setRepositoryTemplateId(profile.getRepositoryTemplateId());
    dto.setRepositoryType(profile.getRepositoryType());
    dto.setDeployURI(createDeployReference(request, profile.getRepositoryType()).toString());
    dto.setFinishNotifyEmails(profile.getFinishNotifyEmails());
    dto.setPromotionNotifyEmails(profile.getPromotionNotifyEmails());
    dto.setDropNotifyEmails(profile.getDropNotifyEmails());
    dto.setDropNotifyCreator(profile.isDropNotifyCreator());
    dto.setAutoStagingDisabled(profile.isAutoStagingDisabled());
    dto.setRepositoriesSearchable(profile.isRepositoriesSearchable());
    dto.setFinishNotifyCreator(profile.isFinishNotifyCreator());
    dto.setPromotionNotifyCreator(profile.isPromotionNotifyCreator());
    dto.setMode(profile.getMode());

    for (CStageRepository repo : profile.getStagingRepositories()) {
      dto.addStagingRepositoryId(repo.getId());
    }
    for (CStageRepository repo : profile.getStagedRepositories()) {
      dto.addStagedRepositoryId(repo.getId());
    }
    for (String group : profile.getTargetGroups()) {
      dto.addTargetGroup(group);
    }
    for (String role : profile.getFinishNotifyRoles()) {
      dto.addFinishNotifyRole(role);
    }
    for (String role : profile.getPromotionNotifyRoles()) {
      dto.addPromotionNotifyRole(role);
    }
    for (String role : profile.getDropNotifyRoles()) {
      dto.addDropNotifyRole(role);
    }
    for (String id : profile.getCloseRuleSets()) {
      dto.addCloseRuleSet(id);
    }
    for (String id : profile.getPromoteRuleSets()) {
      dto.addPromoteRuleSet(id);
    }
    // A profile is in progress when it has at least one staging repository; staged ones do not
    // count. For example, 0 staging and 2 staged gives false.
    if (dto.getStagingRepositoryIds().size() == 0) {
      dto.setInProgress(false);
    }
    else {
      dto.setInProgress(true);
    }
    // Order is the profile's position in the configured profile order, or -1 from indexOf when the
    // id is not listed there.
    dto.setOrder(getConfiguration().listProfileOrder().indexOf(profile.getId()));
    // The "_NONE_" marker is not copied, so the DTO's promotion target stays unset rather than
    // showing the marker.
    if (!"_NONE_".equals(profile.getPromoteTargetRepository())) {
      dto.setPromotionTargetRepository(profile.getPromoteTargetRepository());
    }

    return dto;
  }

  /**
   * Only the lookup of the repository itself can throw here. The parent, release repository and
   * template lookups each leave their fields unset when nothing is found.
   */
  protected StagingProfileRepositoryDTO nexusToRestModel(Request request, CProfile profile, CStageRepository repo,
                                                         String repositoryType, boolean pathPrefixedProfile)
      throws NoSuchRepositoryException
  {
    // Uses getRepositoryRegistry and lets NoSuchRepositoryException reach the caller, while the
    // lookups below use the unprotected registry and swallow it.
    Repository coreRepository = getRepositoryRegistry().getRepository(repo.getId());

    StagingProfileRepositoryDTO resource = new StagingProfileRepositoryDTO();

    resource.setProfileId(profile.getId());
    resource.setProfileName(profile.getName());
    resource.setRepositoryId(repo.getId());
    resource.setRepositoryName(repo.getName());
    resource.setType(repositoryType);
    resource.setRepositoryURI(getRepositoryURLBuilder().getRepositoryContentUrl(coreRepository));
    resource.setDescription(repo.getDescription());
    // pathPrefixedProfile chooses the reported profile type: true gives "group" and false gives
    // "repository".
    if (pathPrefixedProfile) {
      resource.setProfileType("group");
    }
    else {
      resource.setProfileType("repository");
    }
    try {
      // repo.getParentId names the group the repository belongs to; if no such repository exists,
      // the parent fields stay null.
      Repository parentRepo = getUnprotectedRepositoryRegistry().getRepository(repo.getParentId());
      resource.setParentGroupId(parentRepo.getId());
      resource.setParentGroupName(parentRepo.getName());
    }
    catch (NoSuchRepositoryException e) {
      // OK
    }
    try {
      Repository releaseRepo =
          getUnprotectedRepositoryRegistry().getRepository(profile.getPromoteTargetRepository());
      resource.setReleaseRepositoryId(releaseRepo.getId());
      resource.setReleaseRepositoryName(releaseRepo.getName());
    }
    catch (NoSuchRepositoryException e) {
      // OK
    }
    // The provider hint comes from the profile's template, not from the repository.
    try {
      RepositoryTemplate template = getNexus()
          .getRepositoryTemplateById(profile.getRepositoryTemplateId());
      resource.setProvider(template.getRepositoryProviderHint());
    }
    catch (NoSuchTemplateIdException e) {
      // OK
    }
    // Timestamps below 1 count as unset and become "n/a" with -1. Otherwise the millisecond value
    // is kept and also formatted with Date.toString in the server's default time zone.
    if (repo.getCreated() < 1) {
      resource.setCreatedDate("n/a");
      resource.setCreatedTimestamp(-1L);
    }
    else {
      resource.setCreatedDate(new Date(repo.getCreated()).toString());
      resource.setCreatedTimestamp(repo.getCreated());
    }
    // Same rule as the created time: 0 gives "n/a" and -1.
    if (repo.getClosed() < 1) {
      resource.setClosedDate("n/a");
      resource.setClosedTimestamp(-1L);
    }
    else {
      resource.setClosedDate(new Date(repo.getClosed()).toString());
      resource.setClosedTimestamp(repo.getClosed());
    }
    // The policy is only set for repositories that adapt to a Maven facet, as the lower-cased
    // string form of that policy.
    MavenRepository maven = coreRepository.adaptToFacet(MavenRepository.class);
    if (maven != null) {
      resource.setPolicy(maven.getRepositoryPolicy().toString().toLowerCase());
    }
    // Only "ip", "userAgent" and "userId" conditions are copied, and other types are ignored. If a
    // type appears more than once, the last value wins.
    for (CCondition condition : repo.getConditions()) {
      if ("ip".equals(condition.getType())) {
        resource.setIpAddress(condition.getValue());
      }
      else if ("userAgent".equals(condition.getType())) {
        resource.setUserAgent(condition.getValue());
      }
      else if ("userId".equals(condition.getType())) {
        resource.setUserId(condition.getValue());
      }

    }
    return resource;
  }

  /**
   * Joins the context root with the staging deploy path and the type. For example, type "maven2"
   * ends in service/local/staging/deploy/maven2.
   */
  protected Reference createDeployReference(Request request, String repositoryType) {
    Reference rootRef = getContextRoot(request);

    return createReference(rootRef, "service/local/staging/deploy/" + repositoryType);
  }

  /**
   * Collects into a fresh StagingValidationResponse but throws on the first error, so each
   * exception carries one message. The template must exist and its content class id must equal the
   * profile's repository type exactly. Each target group must exist as a group whose content class
   * is compatible with the template's.
   */
  protected void validateProfile(CProfile profile)
      throws InvalidConfigurationException
  {
    ValidationResponse response = new StagingValidationResponse();
    ContentClass profileContentClass;

    // check template
    try {
      RepositoryTemplate template =
          getNexus().getRepositoryTemplateById(
              profile.getRepositoryTemplateId());
      // Exact id equality is required here, whereas groups below only need isCompatible.
      if (!template.getContentClass().getId().equals(profile.getRepositoryType())) {
        ValidationMessage msg =
            new ValidationMessage("repositoryTemplateId", "Repository Template \""
                + profile.getRepositoryTemplateId()
                + "\" does not share same content type ["
                + profile.getRepositoryType() + "].");

        response.addValidationError(msg);

        throw new InvalidConfigurationException(response);
      }
      // Assigned only after the type check passes; every failure path throws, so the group loop
      // always has a content class.
      profileContentClass = template.getContentClass();
    }
    catch (ClassCastException e) {
      getLogger().debug("Invalid staging configuration error", e);
      ValidationMessage msg =
          new ValidationMessage("repositoryTemplateId", "Repository Template \""
              + profile.getRepositoryTemplateId()
              + "\" is an invalid type of template.");

      response.addValidationError(msg);

      throw new InvalidConfigurationException(response);
    }
    catch (NoSuchTemplateIdException e) {
      getLogger().debug("Invalid staging configuration error", e);
      ValidationMessage msg =
          new ValidationMessage("repositoryTemplateId", "Repository Template \""
              + profile.getRepositoryTemplateId()
              + "\" does not exist.");

      response.addValidationError(msg);

      throw new InvalidConfigurationException(response);
    }

    // check groups
    for (String groupId : profile.getTargetGroups()) {
      try {
        GroupRepository groupRepository =
            getRepositoryRegistry()
                .getRepositoryWithFacet(groupId, GroupRepository.class);
        if (!profileContentClass.isCompatible(groupRepository.getRepositoryContentClass())) {
          ValidationMessage msg =
              new ValidationMessage("targetGroups", "Repository Group '" + groupId
                  + "' does not share compatible content type ["
                  + profileContentClass.getId() + "].");

          response.addValidationError(msg);

          throw new InvalidConfigurationException(response);
        }
      }
      catch (NoSuchRepositoryAccessException e) {
        getLogger().debug("Invalid staging configuration error", e);
        response.addValidationError(new ValidationMessage("targetGroups",
            "Could not access the entered groupId '" + groupId + "'."));

        throw new InvalidConfigurationException(response);
      }
      catch (NoSuchRepositoryException e) {
        getLogger().debug("Invalid staging configuration error", e);
        response.addValidationError(new ValidationMessage("targetGroups",
            "Could not find the entered groupId '" + groupId + "'."));

        throw new InvalidConfigurationException(response);
      }
    }

  }

  /**
   * A null result from readProfile becomes 404 with the id in the message; access denial is logged
   * as an error and becomes 403.
   */
  protected CProfile getProfile(Request request)
      throws PlexusResourceException
  {
    try {
      CProfile profile = getManager().readProfile(getProfileId(request));
      if (profile == null) {
        throw StagingResourceException.withMessage(Status.CLIENT_ERROR_NOT_FOUND,
            "Profile " + getProfileId(request) + " not found!!");
      }
      else {
        return profile;
      }
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage());
    }
  }

  /**
   * Hands InvalidConfigurationException to the inherited handleConfigurationException and maps
   * access denial to 403. On success it returns the same instance it was given.
   */
  protected CProfile updateProfile(CProfile profile)
      throws PlexusResourceException
  {
    try {
      getManager().updateProfile(profile);
    }
    catch (InvalidConfigurationException e) {
      handleConfigurationException(e);
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage());
    }

    return profile;
  }

}
