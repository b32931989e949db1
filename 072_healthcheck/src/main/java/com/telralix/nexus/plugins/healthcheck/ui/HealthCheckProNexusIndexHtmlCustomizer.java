/*
 * Adds a script tag for the health check pro JavaScript bundle to the head of the index page. The
 * src is built from the PathPrefix value for the current build number followed by the bundle's
 * file name. It must match the path under which HealthCheckProNexusResourceBundle registers the
 * same file.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import com.telralix.nexus.plugins.healthcheck.service.BuildNumberService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.rest.AbstractNexusIndexHtmlCustomizer;

@Named( "HealthCheckProNexusIndexHtmlCustomizer" )
public class HealthCheckProNexusIndexHtmlCustomizer
    extends AbstractNexusIndexHtmlCustomizer
{
    private final BuildNumberService buildNumberService;

    @Inject
    public HealthCheckProNexusIndexHtmlCustomizer( final BuildNumberService buildNumberService )
    {
        this.buildNumberService = buildNumberService;
    }

    @Override
    public String getPostHeadContribution( Map<String, Object> ctx )
    {
        String buildNumber = buildNumberService.getBuildNumber();
        StringBuilder contribution = new StringBuilder();
        contribution.append( "<script src=\"" );
        // The resource bundle serves this file at "/" plus this same PathPrefix value plus the
        // same file name. Change both places together, or the page will request a path that
        // nothing serves.
        contribution.append( PathPrefix.get( buildNumber ) );
        contribution.append( "js/nexus-healthcheck-pro-plugin-all.js" );
        contribution.append( "\" type=\"text/javascript\" charset=\"utf-8\"></script>" );
        return contribution.toString();
    }

}
