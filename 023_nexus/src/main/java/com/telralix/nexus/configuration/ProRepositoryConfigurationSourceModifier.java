/*
 * Gives the PRO edition a repository configuration source modifier that leaves each applied
 * configuration exactly as it arrives.
 */
package com.telralix.nexus.configuration;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;
import com.telralix.nexus.common.configuration.source.RepositoryConfigurationSourceModifier;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class ProRepositoryConfigurationSourceModifier implements RepositoryConfigurationSourceModifier {
  /**
   * Nothing on the passed object is read or changed, so later steps see the same values the caller
   * supplied.
   */
  @Override
  public void modify(final RepositoryConfigurationApplyXO repositoryConfigurationXO) {
    // NOP for PRO.
  }
}
