/*
 * Registers the plugin's static security definitions by giving the parent the location of an XML
 * resource, which the parent loads.
 */
package com.telralix.nexus.rest.templates.settings.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Named( "M2SettingsTemplateSecurityResource" )
@Singleton
public class M2SettingsTemplateSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{
  protected String getResourcePath() {
    // The parent reads this resource, so renaming the XML file means changing this path.
    return "/META-INF/nexus-m2-template-plugin-security.xml";
  }
}
