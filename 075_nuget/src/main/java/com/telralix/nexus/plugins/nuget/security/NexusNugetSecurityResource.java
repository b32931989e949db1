/*
 * Contributes the NuGet plugin's static security definitions, loaded from the classpath resource
 * "/META-INF/nexus-nuget-plugin-security.xml".
 */
package com.telralix.nexus.plugins.nuget.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

/**
 * {@link StaticSecurityResource} component.
 */
@Component(role = StaticSecurityResource.class, hint = "NexusNugetSecurityResource")
public final class NexusNugetSecurityResource
    extends AbstractStaticSecurityResource
{
  /**
   * Resource path.
   */
  public String getResourcePath() {
    return "/META-INF/nexus-nuget-plugin-security.xml";
  }
}
