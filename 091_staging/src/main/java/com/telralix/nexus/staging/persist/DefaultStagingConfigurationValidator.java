/*
 * Checks staging profiles and the profile order, reporting problems as errors and warnings in a
 * response rather than throwing. A StagingValidationContext carries the known profile IDs, names
 * and group-profile IDs. validateProfile both reads the context and records the checked profile
 * into it, so checking profiles one after another in one context catches duplicate IDs and names,
 * and a later order check accepts the profiles just seen. validateModel runs that sequence over a
 * whole loaded configuration. Repository entries unknown to the registry are removed from the
 * lists passed in and reported only as warnings.
 */
package com.telralix.nexus.staging.persist;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

/**
 * Default implementation of {@link StagingConfigurationValidator}.
 */
@Component(role = StagingConfigurationValidator.class)
public class DefaultStagingConfigurationValidator
    implements StagingConfigurationValidator
{
  @Requirement
  private RepositoryRegistry repoRegistry;

  /**
   * A null context becomes an empty one, so duplicate checks then find nothing. On create, ID and
   * name must be new in ctx. On update, only the name is checked, through isProfileNameInUse with
   * the profile's own ID.
   */
  public ValidationResponse validateProfile(StagingValidationContext ctx, CProfile profile, boolean update) {
    if (ctx == null) {
      ctx = new StagingValidationContext();
    }

    ValidationResponse response = new StagingValidationResponse();

    ValidationMessage msg;

    // Returns at once, before anything is recorded in ctx.
    if (profile == null) {
      msg = new ValidationMessage("*", "No configuration available to validate");

      response.addValidationError(msg);

      return response;
    }

    boolean isGroup = AcceptMode.GROUP.name().equals(profile.getMode());

    if (StringUtils.isEmpty(profile.getId())) {
      msg = new ValidationMessage("id", "Profile ID cannot be empty.");

      response.addValidationError(msg);
    } else {
      if (!update && ctx.getProfileIds().contains(profile.getId())) {
        msg = new ValidationMessage("id", "Profile ID is already in use.");

        response.addValidationError(msg);
      }
    }

    if (StringUtils.isEmpty(profile.getName())) {
      msg = new ValidationMessage("name", "Profile Name cannot be empty.");

      response.addValidationError(msg);
    } else {
      // && binds tighter than ||, so this reads as (update and name in use) or (create and name
      // already listed).
      if (update && ctx.isProfileNameInUse(profile.getId(), profile.getName())
          || !update && ctx.getProfileNames().contains(profile.getName())) {
        msg = new ValidationMessage("name", "Profile Name is already in use.");

        response.addValidationError(msg);
      }
    }

    if (StringUtils.isEmpty(profile.getRepositoryTemplateId())) {
      msg = new ValidationMessage("repositoryTemplateId", "A valid repository template Id is required.");

      response.addValidationError(msg);
    }

    // non-group profiles need a repository target
    if (!isGroup && StringUtils.isEmpty(profile.getRepositoryTargetId())) {
      msg = new ValidationMessage("repositoryTargetId", "A valid repository target Id is required.");

      response.addValidationError(msg);
    }

    // must have at least one group
    if (profile.getTargetGroups().size() == 0) {
      msg = new ValidationMessage("targetGroups", "At least one target group is required.");

      response.addValidationError(msg);
    }

    if (StringUtils.isEmpty(profile.getMode())) {
      msg = new ValidationMessage("mode", "Accept Mode is required field.");

      response.addValidationError(msg);
    }
    else {
      // On update the mode may not cross the GROUP boundary: a profile now set to GROUP must
      // already be a group profile in ctx, and one set to any other mode must not be; e.g. a
      // stored group profile resubmitted with another mode gets the second error.
      if (update) {
        if (isGroup && !ctx.getGroupProfileIds().contains(profile.getId())) {
          msg = new ValidationMessage("mode", "Accept Mode cannot be change from Group.");

          response.addValidationError(msg);
        }

        if (!isGroup && ctx.getGroupProfileIds().contains(profile.getId())) {
          msg = new ValidationMessage("mode", "Accept Mode cannot be change to Group.");

          response.addValidationError(msg);
        }
      }
    }

    // Group profiles skip this requirement, as they skip the repository target one.
    if (!isGroup && StringUtils.isEmpty(profile.getPromoteTargetRepository())) {
      msg = new ValidationMessage(
          "promotionTargetRepository",
          "Promotion Repository is a required field."
      );

      response.addValidationError(msg);
    }

    // Prunes unknown repositories from the profile as a side effect; these add only warnings.
    response.append(validateStageRepositories(profile));

    // register the profile so later validations in this context see it
    ctx.addProfileId(profile.getId());
    ctx.addProfileName(profile.getId(), profile.getName());

    return response;
  }

  /**
   * Each entry must be a known ID in ctx and appear once; every bad entry adds its own error and
   * checking continues. E.g. known {a, b} and order [a, c, a] give one error for c and one for the
   * second a.
   */
  public ValidationResponse validateProfileOrder(StagingValidationContext ctx, List<String> profileOrder) {
    if (ctx == null) {
      ctx = new StagingValidationContext();
    }

    ValidationResponse response = new StagingValidationResponse();

    HashSet<String> foundIds = new HashSet<String>();
    ValidationMessage msg;

    for (String profileId : profileOrder) {
      if (!ctx.getProfileIds().contains(profileId)) {
        msg = new ValidationMessage(
            "profileOrder",
            "An invalid profile id (" + profileId + ") was found in the profile order."
        );

        response.addValidationError(msg);

        continue;
      }

      if (foundIds.contains(profileId)) {
        msg = new ValidationMessage(
            "profileOrder",
            "A profile id (" + profileId + ") was found in the order twice."
        );

        response.addValidationError(msg);

        continue;
      }

      foundIds.add(profileId);
    }

    return response;
  }

  /**
   * One shared context means a later profile reusing a seen ID or name is flagged. The order check
   * then accepts every recorded ID, including profiles that had errors.
   */
  public ValidationResponse validateModel(ValidationRequest<Configuration> request) {
    StagingValidationContext context = new StagingValidationContext();
    ValidationResponse response = new StagingValidationResponse();

    Configuration configuration = request.getConfiguration();

    if (configuration == null) {
      ValidationMessage msg = new ValidationMessage("*", "No configuration available to validate");

      response.addValidationError(msg);
    } else {
      for (CProfile profile : configuration.getProfiles()) {
        response.append(validateProfile(context, profile, false));
      }

      response.append(validateProfileOrder(context, configuration.getProfileOrder()));
    }

    return response;
  }

  /**
   * Not part of the interface, used by internal validate methods
   */
  protected ValidationResponse validateStageRepositories(CProfile profile) {
    ValidationResponse response = new StagingValidationResponse();

    response.append(validateRepositoryList(profile.getStagedRepositories()));

    response.append(validateRepositoryList(profile.getStagingRepositories()));

    return response;
  }

  /**
   * Unknown IDs are collected first and removed afterwards, because removing from the list during
   * the for-each would throw ConcurrentModificationException.
   */
  private ValidationResponse validateRepositoryList(List<CStageRepository> repositories) {
    ValidationResponse response = new StagingValidationResponse();

    Set<CStageRepository> invalidRepos = new HashSet<CStageRepository>();

    for (CStageRepository repo : repositories) {
      try {
        repoRegistry.getRepository(repo.getId());
      } catch (NoSuchRepositoryException e) {
        invalidRepos.add(repo);
      }
    }
    if (!invalidRepos.isEmpty()) {
      // deal with corruption
      for (CStageRepository repo : invalidRepos) {
        ValidationMessage msg = new ValidationMessage(
            "stagedRepositories",
            "Staged Repository '" + repo.getId()
                + "' is not a valid repository, removing from configuration."
        );

        // Warnings only, so a pruned entry never makes the profile or model invalid.
        response.addValidationWarning(msg);

        repositories.remove(repo);
      }
    }

    return response;
  }
}
