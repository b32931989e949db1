/*
 * Declares a named singleton StaticSecurityResource whose one override returns the path
 * /META-INF/nexus-pgp-plugin-security.xml; all other behaviour comes from
 * AbstractStaticSecurityResource.
 */
package com.telralix.nexus.pgp.api.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Named("NexusPGPSecurityResource")
@Singleton
public class NexusPGPSecurityResource
      extends AbstractStaticSecurityResource
      implements StaticSecurityResource
{
  @Override
  public String getResourcePath() {
    return "/META-INF/nexus-pgp-plugin-security.xml";
  }
}
