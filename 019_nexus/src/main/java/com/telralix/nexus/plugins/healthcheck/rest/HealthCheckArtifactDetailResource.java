/*
 * Binds the artifact-detail pages to a URI carrying groupId, artifactId and version segments, and
 * builds the Gav that the base class needs from those three path attributes. Dependencies arrive
 * by injection, with the template service selected by the name freemarker. The path and everything
 * below it require basic authentication and the nexus:healthcheckalerts permission.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.TemplateService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.restlet.data.Request;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named("HealthCheckArtifactDetailResource")
@Singleton
@Path(HealthCheckArtifactDetailResource.RESOURCE_URI)
@Produces("*/*")
public class HealthCheckArtifactDetailResource extends AbstractHealthCheckDetailResource implements PlexusResource {

    /**
     * The trailing slash leaves room for the file path that the base class reads as the remaining
     * part, such as index.html or details.js.
     */
    public static final String RESOURCE_URI = "/healthCheckArtifactDetail/{groupId}/{artifactId}/{version}/";

    @Inject
    public HealthCheckArtifactDetailResource(
            final WebServerManager webServerManager,
            final MimeSupport mimeSupport,
            final InsightService insight,
            @Named("freemarker") final TemplateService templateService,
            final SecurityService security,
            final LicenseService license
    ) {
        super(webServerManager, mimeSupport, insight, templateService, security, license);
    }

    @Override
    public String getResourceUri() {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection() {
        // The pattern matches the three segments and any deeper path, so asset files below the
        // version segment fall under the same login and permission rule.
        return new PathProtectionDescriptor("/healthCheckArtifactDetail/*/*/*/**", "authcBasic,perms[nexus:healthcheckalerts]");
    }


    @Override
    protected Gav retrieveGav(Request request) {
        // Never returns null, since a Gav is always constructed, so the base class's invalid-GAV
        // page is not reached from this resource.
        return new Gav(getGroupId(request), getArtifactId(request), getVersion(request));
    }

    private String getGroupId(final Request request) {
        return request.getAttributes().get("groupId").toString();
    }

    private String getArtifactId(final Request request) {
        return request.getAttributes().get("artifactId").toString();
    }

    private String getVersion(final Request request) {
        return request.getAttributes().get("version").toString();
    }
}
