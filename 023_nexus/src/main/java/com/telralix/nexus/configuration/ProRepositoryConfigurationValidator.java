/*
 * Validates repository configuration for the PRO edition by handing both dependency checks and
 * error-message building to one helper. The constructor creates that helper once from the factory,
 * and both methods share it for the life of the singleton.
 */
package com.telralix.nexus.configuration;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;
import com.telralix.nexus.common.configuration.validation.RepositoryConfigurationValidator;
import com.telralix.nexus.common.configuration.validation.RepositoryValidationHelper;
import com.telralix.nexus.common.configuration.validation.RepositoryValidationHelperFactory;
import com.telralix.nexus.common.configuration.validation.ValidationResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class ProRepositoryConfigurationValidator implements RepositoryConfigurationValidator {
  private final RepositoryValidationHelper helper;

  @Autowired
  public ProRepositoryConfigurationValidator(final RepositoryValidationHelperFactory repositoryValidationHelperFactory) {
    // create() is called a single time, so every validation goes through the same helper instance.
    this.helper = repositoryValidationHelperFactory.create();
  }

  @Override
  public ValidationResult validateDependencies(final RepositoryConfigurationApplyXO repository) {
    // The boolean argument is fixed to true for every call in this edition.
    return helper.validateDependencies(repository, true);
  }

  @Override
  public String getErrorMessage(final String repositoryName, final ValidationResult result) {
    // Message building goes to the same helper that produced the result, so the result's contents
    // are read by the code that created them.
    return helper.getErrorMessage(repositoryName, result);
  }
}
