/*
 * Stand-in for the older host's security: a static security resource read from the plugin's
 * classpath.
 */
package org.sonatype.security.realms.tools;

import java.net.URL;

public abstract class AbstractStaticSecurityResource
    implements StaticSecurityResource
{
  protected abstract String getResourcePath();

  @Override
  public URL getResource() {
    return getClass().getResource(getResourcePath());
  }
}
