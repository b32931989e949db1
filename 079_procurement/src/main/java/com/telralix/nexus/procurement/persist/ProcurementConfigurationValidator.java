package com.telralix.nexus.procurement.persist;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;

import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.configuration.validator.ConfigurationValidator;

/**
 * A Procurement validator. The validator will validate the request and report back any errors found.
 */
public interface ProcurementConfigurationValidator
    extends ConfigurationValidator
{
  /**
   * Validates Procured Repository request.
   */
   ValidationResponse validateProcuredRepository(ProcurementValidationContext ctx,
      CProcuredRepository procuredRepository, boolean update);

  /**
   * Validates Procured Artifact request.
   */
   ValidationResponse validateProcuredArtifact(ProcurementValidationContext ctx,
      CProcuredArtifact procuredArtifact, boolean update);
}
