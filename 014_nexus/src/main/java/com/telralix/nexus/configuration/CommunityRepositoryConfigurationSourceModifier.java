package com.telralix.nexus.configuration;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;
import com.telralix.nexus.common.configuration.source.RepositoryConfigurationSourceModifier;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Loaded only in Community Edition. The modify method never touches its argument, so
 * configurations pass through unchanged, and a null argument is accepted.
 */
@Scope("singleton")
@Component
@ConditionalOnEdition(community = true)
public class CommunityRepositoryConfigurationSourceModifier
    implements RepositoryConfigurationSourceModifier
{
  /**
   * A no-op implementation of the RepositoryConfigurationSourceModifier, for Community Edition.
   *
   * @param repositoryConfigurationXO the configuration to modify.
   */
  @Override
  public void modify(final RepositoryConfigurationApplyXO repositoryConfigurationXO) {
    // no-op in Community Edition
  }
}
