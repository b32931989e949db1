/*
 * Contributes four GIF icons bundled with the plugin as static web resources. Each entry pairs the
 * classpath URL of an image under /static/images with a public path under /images/icons and the
 * MIME type "image/gif". Class.getResource returns null when a file is missing from the classpath,
 * so a missing image gives an entry with a null source URL instead of an error.
 */
package com.telralix.nexus.staging.ui;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.DefaultStaticResource;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;
import org.sonatype.nexus.plugins.rest.StaticResource;

@Component( role = NexusResourceBundle.class, hint = "staging" )
public class StagingNexusResourceBundle
    extends AbstractNexusResourceBundle
{

    @Override
    public List<StaticResource> getContributedResouces()
    {
        final List<StaticResource> result = new ArrayList<StaticResource>();

        StaticResource resource;

        // The mapping keeps the file name and only swaps the directory, so
        // /static/images/start.gif is served as /images/icons/start.gif.
        resource =
            new DefaultStaticResource(
                getClass().getResource( "/static/images/start.gif" ),
                "/images/icons/start.gif",
                "image/gif" );
        result.add( resource );

        resource =
            new DefaultStaticResource(
                getClass().getResource( "/static/images/stop.gif" ),
                "/images/icons/stop.gif",
                "image/gif" );
        result.add( resource );

        resource =
            new DefaultStaticResource(
                getClass().getResource( "/static/images/move-up.gif" ),
                "/images/icons/move-up.gif",
                "image/gif" );
        result.add( resource );

        resource =
            new DefaultStaticResource(
                getClass().getResource( "/static/images/move-down.gif" ),
                "/images/icons/move-down.gif",
                "image/gif" );
        result.add( resource );

        // A new list is built on every call, so a caller that changes the returned list does not
        // affect what later calls return.
        return result;
    }

}
