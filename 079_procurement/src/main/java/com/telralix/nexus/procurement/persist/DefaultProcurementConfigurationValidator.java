/*
 * Validates procured repositories and their artifacts, reporting problems as messages in a
 * ValidationResponse instead of throwing. A shared ProcurementValidationContext carries the IDs
 * seen so far. Repository IDs are checked for emptiness and, outside updates, for uniqueness
 * against that context. Artifact IDs are checked the same way, but only within the repository
 * being validated. validateModel uses one context for all repositories, so duplicate repository
 * IDs across the whole file are caught.
 */
package com.telralix.nexus.procurement.persist;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.Configuration;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;

/**
 * The default implementation of ProcurementConfigurationValidator.
 */
@Named
@Singleton
public class DefaultProcurementConfigurationValidator
    implements ProcurementConfigurationValidator
{

  @Override
  public ValidationResponse validateProcuredRepository(final ProcurementValidationContext ctx,
                                                       final CProcuredRepository procuredRepository, final boolean update)
  {
    // A null context is replaced by a fresh, empty one, so no duplicates can be detected in that
    // case.
    ProcurementValidationContext context = ctx;
    if (context == null) {
      context = new ProcurementValidationContext();
    }

    // Artifact IDs only need to be unique within one repository, so the set is reset for each
    // repository.
    context.getProcuredArtifactIds().clear();

    final ValidationResponse response = new ProcurementValidationResponse();

    if (StringUtils.isEmpty(procuredRepository.getRepositoryId())) {
      ValidationMessage msg = new ValidationMessage("id", "Procured Repository ID cannot be empty.");

      response.addValidationError(msg);
    }
    else {
      // Example: validateModel on repositories "a" and "a". The first one passes and records "a",
      // and the second is flagged as already in use.
      if (!update && context.getProcuredRepositoryIds().contains(procuredRepository.getRepositoryId())) {
        ValidationMessage msg = new ValidationMessage("id", "Procured Repository ID is already in use.");

        response.addValidationError(msg);
      }
    }

    procuredRepository.getTargetClassId();
    procuredRepository.getTargetId();

    // Each artifact's messages are merged into this repository's response.
    for (CProcuredArtifact procuredArtifact : procuredRepository.getProcuredArtifacts()) {
      response.append(validateProcuredArtifact(context, procuredArtifact, update));
    }

    // The ID is recorded after the checks, so the repository does not collide with itself. Empty
    // IDs are ignored by the context.
    context.addProcuredRepositoryId(procuredRepository.getRepositoryId());

    return response;
  }

  @Override
  public ValidationResponse validateProcuredArtifact(final ProcurementValidationContext ctx,
                                                     final CProcuredArtifact procuredArtifact,
                                                     final boolean update)
  {
    ProcurementValidationContext context = ctx;
    if (context == null) {
      context = new ProcurementValidationContext();
    }

    final ValidationResponse response = new ProcurementValidationResponse();

    // A null artifact produces a single error and records nothing in the context.
    if (procuredArtifact == null) {
      final ValidationMessage msg = new ValidationMessage("*", "No configuration available to validate");
      response.addValidationError(msg);
      return response;
    }

    if (StringUtils.isEmpty(procuredArtifact.getId())) {
      final ValidationMessage msg = new ValidationMessage("id", "Procured Artifact ID cannot be empty.");
      response.addValidationError(msg);
    }
    else if (!update && context.getProcuredArtifactIds().contains(procuredArtifact.getId())) {
      final ValidationMessage msg = new ValidationMessage("id", "Procured Artifact ID is already in use.");
      response.addValidationError(msg);
    }

    // Recorded even when it is a duplicate. Empty IDs are dropped by the context.
    context.addProcuredArtifactId(procuredArtifact.getId());

    return response;
  }

  @Override
  public ValidationResponse validateModel(ValidationRequest request)
  {
    ProcurementValidationContext context = new ProcurementValidationContext();

    final ValidationResponse response = new ProcurementValidationResponse();

    // Expects the request to carry a procurement Configuration model.
    final Configuration configuration = (Configuration) request.getConfiguration();

    if (configuration != null) {

      for (CProcuredRepository procuredRepo : configuration.getProcuredRepositories()) {
        response.append(validateProcuredRepository(context, procuredRepo, false));
      }

      return response;

    }
    else {
      // A request without a model is reported as an error instead of passing with no messages.
      final ValidationMessage msg = new ValidationMessage("*", "No configuration available to validate");

      response.addValidationError(msg);
    }

    return response;
  }
}
