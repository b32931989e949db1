/*
 * Registers a static security resource whose security definitions are loaded from an XML file on
 * the classpath, located by the path returned from getResourcePath.
 */
package com.telralix.nexus.plugins.dependencyreport.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Component( role = StaticSecurityResource.class, hint = "DependencyReportSecurityResource" )
public class DependencyReportSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{

    @Override
    protected String getResourcePath()
    {
        // The leading slash resolves the path from the classpath root inside META-INF.
        return "/META-INF/nexus-dependency-report-plugin-security.xml";
    }

}
