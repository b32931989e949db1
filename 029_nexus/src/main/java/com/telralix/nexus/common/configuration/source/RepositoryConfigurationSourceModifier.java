/*
 * Hook that receives each repository entry and can change it in place before creation.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;

public interface RepositoryConfigurationSourceModifier {

  void modify(final RepositoryConfigurationApplyXO repositoryConfigurationApplyXO);
}
