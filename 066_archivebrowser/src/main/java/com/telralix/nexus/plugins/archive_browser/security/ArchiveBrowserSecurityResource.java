package com.telralix.nexus.plugins.archive_browser.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

/**
 * StaticSecurityResource that uses a pre-defined XML file packaged in the jar.
 */
@Component( role = StaticSecurityResource.class, hint = "ArchiveBrowserSecurityResource" )
public class ArchiveBrowserSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{

    /**
     * The resource path.
     */
    @Override
    protected String getResourcePath()
    {
        // Classpath location of the static security definitions contributed by this plugin. It
        // must match the file's place inside the jar.
        return "/META-INF/nexus-archive-browser-plugin-security.xml";
    }

}
