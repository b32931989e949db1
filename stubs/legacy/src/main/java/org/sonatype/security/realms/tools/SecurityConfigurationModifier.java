/*
 * Stand-in for the older host's security: changes the security configuration as it is loaded.
 */
package org.sonatype.security.realms.tools;

import org.sonatype.security.model.Configuration;

public interface SecurityConfigurationModifier
{
  /**
   * True when the configuration was changed (and is to be saved).
   */
  boolean apply(Configuration configuration);
}
