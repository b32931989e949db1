/*
 * Stand-in for the older host's capabilities: validators on the repository a property names.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

public interface RepositoryValidators
{
  /**
   * Valid when the property names an existing repository having the facet.
   */
  Validator repositoryOfType(CapabilityType type, String propertyKey, Class<?> facet);
}
