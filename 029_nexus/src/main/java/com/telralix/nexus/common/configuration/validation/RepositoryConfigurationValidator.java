package com.telralix.nexus.common.configuration.validation;

import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;

/**
 * Interface for repository configuration validation.
 * 
 * Implementations can configure validation rules appropriate for their specific edition.
 */
public interface RepositoryConfigurationValidator {
  
  /**
   * Validates repository configuration dependencies.
   * 
   * @param config the repository configuration to validate
   * @return ValidationResult containing validation status and any error messages
   */
  ValidationResult validateDependencies(RepositoryConfigurationApplyXO config);

  /**
   * Generates a detailed error message for validation failures.
   * 
   * @param repositoryName the name of the repository being validated
   * @param validationResult the validation result containing errors
   * @return formatted error message
   */
  String getErrorMessage(String repositoryName, ValidationResult validationResult);
}
