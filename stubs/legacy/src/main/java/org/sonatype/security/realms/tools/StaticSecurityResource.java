/*
 * Stand-in for the older host's security: privileges and roles a plugin ships in an XML file.
 */
package org.sonatype.security.realms.tools;

import java.net.URL;

public interface StaticSecurityResource
{
  /**
   * The XML file, or null when it is missing.
   */
  URL getResource();
}
