/*
 * Registers the procurement plugin's static security definitions by pointing at an XML document on
 * the classpath.
 */
package com.telralix.nexus.procurement.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Named("ProcurementSecurityResource")
@Singleton
public class ProcurementSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{
  @Override
  public String getResourcePath() {
    return(
        "/META-INF/nexus-procurement-plugin-security.xml"
    );
  }
}
