/*
 * Stand-in for the older host's security: privileges and roles a plugin makes up at run time (not read from a
 * file).
 */
package org.sonatype.security.realms.tools;

import org.sonatype.security.model.Configuration;

public interface DynamicSecurityResource
{
  Configuration getConfiguration();

  /**
   * Whether the privileges and roles changed since the security system last read them.
   */
  boolean isDirty();
}
