/*
 * Serves the artifact-detail web page and its static assets through a Restlet GET handler. Each
 * request first passes a license check and then an anonymous-user check, and either failure is
 * answered with a rendered error page. After that, the subclass supplies the Gav and the remaining
 * URL path picks a file. Files live in a web-server directory obtained from the WebServerManager;
 * on first use that directory is created and filled by copying every name in RESOURCES from the
 * classpath folder /artifact-details-template/. Only index.html is rendered as a template with
 * data from the insight service; other files are streamed as they are.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.TemplateService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.representation.InputStreamRepresentation;

public abstract class AbstractHealthCheckDetailResource extends AbstractNexusPlexusResource {

    /**
     * Shown through unknown-gav.html when the insight service answers with status 404; GAV_INVALID
     * is used instead when the subclass yields no Gav.
     */
    public static final String GAV_NOT_FOUND = "CLM data is not available for this artifact. Note that internal artifacts are not covered in Sonatype CLM.";

    public static final String GAV_INVALID = "CLM data is not available for this artifact. Unable to properly identify the groupId, artifactId or version.";

    public static final String LICENSE_REQUIRED = "Nexus Professional license is required";

    public static final String PRIVILEGES_REQUIRED = "Must be logged in to Nexus to view this content";

    private final MimeSupport mimeSupport;

    private final WebServerManager webServerManager;

    private final InsightService insight;

    private final TemplateService templateService;

    private final SecurityService security;

    private final LicenseService license;

    /**
     * Bare file names of the bundled files. getWebServerService copies all of them when it first
     * creates the directory. getResource copies a single one again when the name is listed here
     * but absent from the directory.
     */
    static final Set<String> RESOURCES;
    static {
        Set<String> resources = new HashSet<String>();

        // templates
        resources.add("index.html");
        resources.add("jquery-ui-1.8.17.custom.css");

        resources.add("jquery.js");
        resources.add("jquery.dataTables.min.js");
        resources.add("details.js");
        resources.add("jquery.ui.core.min.js");

        resources.add("sort_asc_disabled.png");
        resources.add("sort_asc.png");
        resources.add("sort_both.png");
        resources.add("sort_desc_disabled.png");
        resources.add("sort_desc.png");

        resources.add("blue.png");
        resources.add("grey.png");
        resources.add("orange.png");
        resources.add("red.png");
        resources.add("yellow.png");

        resources.add("error.html");
        resources.add("unknown-gav.html");

        resources.add("bg-score-critical.png");
        resources.add("bg-score-moderate.png");
        resources.add("bg-score-severe.png");
        resources.add("bg-score-unspecified.png");

        resources.add("security-icon_16x16.png");
        resources.add("license-icon_16x16.png");

        // Wrapped unmodifiable because the set is static and read by every request.
        RESOURCES = Collections.unmodifiableSet(resources);
    }

    public AbstractHealthCheckDetailResource(
            final WebServerManager webServerManager,
            final MimeSupport mimeSupport,
            final InsightService insight,
            final TemplateService templateService,
            final SecurityService security,
            final LicenseService license
    ) {
        this.webServerManager = webServerManager;
        this.mimeSupport = mimeSupport;
        this.insight = insight;
        this.templateService = templateService;
        this.security = security;
        this.license = license;
    }

    @Override
    public List<Variant> getVariants() {
        return VariantUtil.getWebappVariants();
    }

    @Override
    public Object getPayloadInstance() {
        return null;
    }

    /**
     * Checks run in a fixed order: license, then anonymous user, then Gav validity. Only when all
     * three pass is the file served, with a MIME type guessed from its path. Any IOException from
     * extraction or rendering becomes a 500 response.
     */
    @Override
    public Object get(final Context context, final Request request, final Response response, final Variant variant) throws ResourceException {
        try {
            if (!license.isDetailedReportSupported()) {
                return new InputStreamRepresentation(MediaType.TEXT_HTML, getErrorContent(LICENSE_REQUIRED));
            } else if (security.isAnonymousUser(request)) {
                  return new InputStreamRepresentation(MediaType.TEXT_HTML, getErrorContent(PRIVILEGES_REQUIRED));
            }
            String path = getContentPath(request);
            Gav gav = retrieveGav(request);
            // A null Gav gives the unknown-GAV page with GAV_INVALID rather than a 404.
            if (gav == null) {
              return new InputStreamRepresentation(MediaType.TEXT_HTML, getGavNotFoundContent(GAV_INVALID));
            }
            return new InputStreamRepresentation(MediaType.valueOf(getMimeType(path)), getContent(gav, path));
        } catch (IOException e) {
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
    }

    protected InputStream getErrorContent(final String errorText) throws IOException {
        Map<String,Object> model = new HashMap<String,Object>();
        model.put("errorText", errorText);
        return process(getResource("error.html"), model);
    }

    protected InputStream getGavNotFoundContent(final String errorText) throws IOException {
        Map<String,Object> model = new HashMap<String,Object>();
        model.put("errorText", errorText);
        return process(getResource("unknown-gav.html"), model);
    }

    /**
     * Throws a 404 when the path resolves to no file in the served directory. For index.html, an
     * IOException while fetching details, or a non-success status, yields an error page in place
     * of the report; for example, status 503 gives the error page with that code in its text,
     * while 404 gives the not-found page.
     */
    protected InputStream getContent(Gav gav, String path) throws IOException, ResourceException {
        File item = getResource(path);
        if (item == null) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }
        // Only a file named index.html is a template; any other file is opened directly and the
        // returned stream is handed to the representation.
        if (!"index.html".equals(item.getName())) {
            return new FileInputStream(item);
        }
        HttpResult result;
        try {
            result = insight.getGAVDetails(gav);
        }
        catch (IOException e) {
            return getErrorContent("Error accessing Sonatype server: " + e.getMessage());
        }
        try {
            if (!result.isSuccess()) {
                if (404 == result.getStatusCode()) {
                    return getGavNotFoundContent(GAV_NOT_FOUND);
                }
                else {
                    return getErrorContent("Error accessing Sonatype server, status code: " + result.getStatusCode());
                }
            }
            // Conversion reads the result before the finally block closes it, so the template is
            // rendered from the converted details and not from the open result.
            GAVDetails details = insight.convertGAVDetails(result);
            return process(item, getTemplateModel(details));
        }
        finally {
            // Runs on every exit from the try block, including the early error-page returns, so
            // the result is released in all branches.
            result.close();
        }
    }

    /**
     * Wraps any exception from the template engine in an IOException that names the template file,
     * so get reports it as a 500.
     */
    private InputStream process(File file, Map<String,Object> model) throws IOException {
        try {
            return templateService.processTemplate(file, model);
        } catch (Exception e) {
            throw new IOException("Failed to render template for " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies the coordinates, the license threat id and name, and the declared, observed and
     * security lists into a flat model for index.html.
     */
    private Map<String,Object> getTemplateModel(GAVDetails details) {
        Map<String,Object> model = new HashMap<String,Object>();
        model.put("groupId", details.getGroupId());
        model.put("artifactId", details.getArtifactId());
        model.put("version", details.getVersion());
        model.put("threatLevelId", details.getLicenseThreatLevelId());
        model.put("threatName", details.getLicenseThreatName());
        model.put("declaredLicenses", details.getDeclaredLicenses());
        model.put("observedLicenses", details.getObservedLicenses());
        model.put("securityDetails", details.getSecurityDetails());
        return model;
    }

    protected String getMimeType(String path) {
        return mimeSupport.guessMimeTypeFromPath(path);
    }

    /**
     * Name under which the web-server directory is registered and looked up; a subclass may
     * override it to use a separate directory.
     */
    protected String getBaseDirectory() {
        return "nx-artifact-details-web-content";
    }

    /**
     * Takes the decoded URL part after the matched resource URI, without the query. For example,
     * the version URI followed by details.js yields details.js. normalize collapses . and ..
     * segments and returns null when they climb above the start; a null then passes through
     * unchanged.
     */
    protected String getContentPath(Request request) {
        String path = request.getResourceRef().getRemainingPart(true, false);
        path = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(path));
        if (path == null) {
            return null;
        }
        return path;
    }

    protected abstract Gav retrieveGav(Request request);

    /**
     * Synchronized so that concurrent first requests cannot both create and fill the directory.
     * The first call registers it and extracts every RESOURCES entry, and later calls reuse the
     * registered service.
     */
    private synchronized WebServerService getWebServerService() throws IOException {
        WebServerService service = webServerManager.getWebServer(getBaseDirectory());
        if (service != null) {
            return service;
        }
        service = webServerManager.addWebServer(getBaseDirectory());
        for (String resource : RESOURCES) {
            extractResource(service, resource);
        }
        return service;
    }

    private File getResource(String path) throws IOException {
        WebServerService service = getWebServerService();
        WebServerService.ContentItem item = service.getContentItem(path);
        // Restores a listed file that is missing from the directory. An unlisted path stays null
        // and becomes a 404 in getContent.
        if (item == null && RESOURCES.contains(path)) {
            extractResource(service, path);
            item = service.getContentItem(path);
        }
        return item != null ? item.getFile() : null;
    }

    private void extractResource(WebServerService service, String src) throws IOException {
        // Keeps only the part after the last slash. For a name without a slash, lastIndexOf gives
        // -1, so the whole name is kept.
        String dest = src.substring(src.lastIndexOf('/') + 1);
        extractFile(service, "/artifact-details-template/" + src, dest);
    }

    private void extractFile(WebServerService service, String src, String dest) throws IOException {
        // The leading slash makes the lookup start at the classpath root rather than at this
        // class's package.
        InputStream is = this.getClass().getResourceAsStream(src);
        try {
            service.extract(dest, is);
        }
        finally {
            // Closed quietly whether or not extraction succeeds.
            IOUtils.closeQuietly(is);
        }
    }
}
