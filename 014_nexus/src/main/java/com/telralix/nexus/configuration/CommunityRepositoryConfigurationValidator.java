/*
 * Validates repository configuration dependencies through one helper, which it builds from the
 * injected factory when the bean is constructed. Both validation and error-message formatting go
 * through that same helper instance. A ValidationResult from validateDependencies can therefore be
 * passed to getErrorMessage along with the repository name.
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

@Scope("singleton")
@Component
@ConditionalOnEdition(community = true)
public class CommunityRepositoryConfigurationValidator
    implements RepositoryConfigurationValidator
{
  private final RepositoryValidationHelper helper;

  @Autowired
  public CommunityRepositoryConfigurationValidator(final RepositoryValidationHelperFactory factory) {
    // The helper is created once here and reused for every later call, and the factory itself is
    // not kept.
    this.helper = factory.create();
  }

  /**
   * Validate dependencies for Community Edition.
   *
   * @param config repository configuration to validate
   * @return {@link ValidationResult}
   */
  @Override
  public ValidationResult validateDependencies(final RepositoryConfigurationApplyXO config) {
    // Always passes true as the helper's second argument and returns the helper's result
    // unchanged.
    return helper.validateDependencies(config, true);
  }

  @Override
  public String getErrorMessage(final String repositoryName, final ValidationResult result) {
    return helper.getErrorMessage(repositoryName, result);
  }
}
