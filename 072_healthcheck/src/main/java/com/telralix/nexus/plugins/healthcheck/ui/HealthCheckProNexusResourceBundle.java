/*
 * Registers the health check pro JavaScript bundle and five status images as static resources.
 * Each entry pairs a file on the classpath under /static with a served path and a content type.
 * The served path is a leading slash, then PathPrefix for the current build number, then the
 * file's relative name. The build number is read again on each call. The script path must stay in
 * step with HealthCheckProNexusIndexHtmlCustomizer, which writes it into the index page.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import com.telralix.nexus.plugins.healthcheck.service.BuildNumberService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.rest.AbstractNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.DefaultStaticResource;
import org.sonatype.nexus.plugins.rest.StaticResource;

@Named( "HealthCheckProNexusResourceBundle" )
public class HealthCheckProNexusResourceBundle
    extends AbstractNexusResourceBundle
{
    private final BuildNumberService buildNumberService;

    @Inject
    public HealthCheckProNexusResourceBundle( final BuildNumberService buildNumberService )
    {
        this.buildNumberService = buildNumberService;
    }

    public List<StaticResource> getContributedResouces()
    {
        final String buildNumber = buildNumberService.getBuildNumber();
        // The leading slash makes every served path absolute. For example, if PathPrefix returned
        // "x/", the script would be served at "/x/js/nexus-healthcheck-pro-plugin-all.js".
        final String pathPrefix = "/" + PathPrefix.get( buildNumber );

        // A new list is built on every call, so changes a caller makes to one result do not carry
        // over to later calls.
        final List<StaticResource> result = new ArrayList<StaticResource>();
        // getResource looks the file up relative to this class's classpath and returns null if it
        // is not packaged. The served name after the prefix mirrors the path under /static.
        result.add( new DefaultStaticResource( getClass().getResource( "/static/js/nexus-healthcheck-pro-plugin-all.js" ),
                                               pathPrefix + "js/nexus-healthcheck-pro-plugin-all.js",
                                               "text/javascript" ) );
        // The four colour images and the locked image follow the same pattern. Each keeps its name
        // under images/ and is served as image/png.
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/blue.png" ),
                                               pathPrefix + "images/blue.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/yellow.png" ),
                                               pathPrefix + "images/yellow.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/orange.png" ),
                                               pathPrefix + "images/orange.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/red.png" ),
                                               pathPrefix + "images/red.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/locked.png" ),
                                               pathPrefix + "images/locked.png",
                                               "image/png" ) );
        return result;
    }

}
