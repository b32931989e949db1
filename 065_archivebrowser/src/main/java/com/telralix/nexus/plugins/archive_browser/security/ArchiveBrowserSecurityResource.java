/*
 * Names the security XML resource that AbstractStaticSecurityResource loads to contribute this
 * plugin's static security definitions.
 */
package com.telralix.nexus.plugins.archive_browser.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

/**
 * The explicit name gives this component a distinct key among other StaticSecurityResource
 * bindings.
 */
@Named( "ArchiveBrowserSecurityResource" )
@Singleton
public class ArchiveBrowserSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{
    @Override
    protected String getResourcePath()
    {
        return "/META-INF/nexus-archive-browser-plugin-security.xml";
    }
}
