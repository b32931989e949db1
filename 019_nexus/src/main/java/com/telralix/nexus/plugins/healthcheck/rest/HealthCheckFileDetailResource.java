/*
 * Serves component detail pages for repository items, plus two helper endpoints that return an
 * item's SHA-1 digest and its parsed component identifier. For the detail page, the item path is
 * Base64-decoded from the URL, then the license and anonymous checks run, then the requested file
 * is looked up. Any file other than index.html is streamed unchanged. index.html is either
 * redirected to the CLM version graph or filled with license and security data that the insight
 * service returns for the item's hash and identifier. Most failures become a rendered error.html
 * or unknown-component.html page. Only a missing file gives 404, and only bad input to the
 * identifier endpoint gives 400.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.rhc.RepoHealthCheckComponentDetails;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.service.impl.HealthCheckResourceService;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.codec.Base64;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path(HealthCheckFileDetailResource.REST_PREFIX)
public class HealthCheckFileDetailResource
    implements Resource
{
  /**
   * Root path of this resource; the three GET methods add their own sub-paths.
   */
  public static final String REST_PREFIX = "/healthcheck/healthCheckFileDetail";

  public static final String COMPONENT_NOT_FOUND =
          "IQ Server data is not available for this component. Note that internal components are not covered in Nexus IQ Server.";

  public static final String FORMAT_INVALID =
          "IQ Server data is not available for this component. Unknown format.";

  public static final String LICENSE_REQUIRED =
      "Nexus Repository Manager license is required";

  public static final String PRIVILEGES_REQUIRED =
      "Must be logged in to Nexus to view this content";

  /**
   * Used as a prefix, followed by an exception message, a remote error body or a status text.
   */
  public static final String ERROR_MESSAGE_BASE =
      "Error accessing Sonatype server: ";

  /**
   * Used as a prefix, followed by the message from a failed hash or identifier lookup.
   */
  public static final String ERROR_COMPONENT_IDENTIFIER_MESSAGE_BASE =
          "Unable to identify component: ";

  private final InsightService insight;

  private final SecurityService security;

  private final LicenseService license;

  private final ClmConnector clmConnector;

  private final HealthCheckResourceService healthCheckResourceService;

  private final RepositoryRegistry repositoryRegistry;

  /**
   * Maven 2 layout calculator, used only for the "maven" format.
   */
  private final GavCalculator m2GavCalculator;

  @Inject
  public HealthCheckFileDetailResource(final HealthCheckResourceService healthCheckResourceService,
                                   final InsightService insight,
                                   final SecurityService security,
                                   final LicenseService license,
                                   final ClmConnector clmConnector,
                                   final RepositoryRegistry repositoryRegistry,
                                   @Named("maven2") final GavCalculator m2GavCalculator)
  {
    this.healthCheckResourceService = healthCheckResourceService;
    this.insight = insight;
    this.security = security;
    this.license = license;
    this.clmConnector = clmConnector;
    this.repositoryRegistry = repositoryRegistry;
    this.m2GavCalculator = m2GavCalculator;
  }

  @GET
  @Path("/{base64Uri}/{path:.*}")
  @RequiresPermissions("nexus:healthcheckalerts:read")
  public Response getComponentDetails(@Context final HttpServletRequest request,
                                      @PathParam("base64Uri") final String base64Uri,
                                      @PathParam("path") final String path,
                                      @QueryParam("format") final String format,
                                      @QueryParam("repoId") final String repoId)
          throws AccessDeniedException, IOException, IllegalOperationException
  {
    // The decoded item path identifies the component, while the plain path chooses which file to
    // serve.
    final String itemPath = getBase64ItemPath(base64Uri);
    return doGet(request, repoId, format, itemPath, path);
  }

  @GET
  @Path("/hash/{repoId}/{itemPath:.*}")
  @RequiresPermissions("nexus:healthcheckalerts:read")
  public String getComponentHash(@PathParam("repoId") final String repoId,
                                 @PathParam("itemPath") final String itemPath)
          throws AccessDeniedException, IllegalOperationException, IOException
  {
    return getHash(repoId, itemPath);
  }

  @GET
  @Path("/componentIdentifier/{format}/{itemPath:.*}")
  @RequiresPermissions("nexus:healthcheckalerts:read")
  public ComponentIdentifier getComponentIdentifier(@PathParam("format") final String format,
                                                    @PathParam("itemPath") final String itemPath)
  {
    // Only IllegalArgumentException becomes 400; any other failure propagates unchanged.
    try {
      return getIdentifier(format, itemPath);
    } catch (IllegalArgumentException e) {
      // report unparseable input as 400 Bad Request
      throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Maps an item path to coordinates by format. For NuGet the path must have exactly three
   * segments, and the first two are used, e.g. "/Foo.Bar/1.2.3/Foo.Bar.1.2.3.nupkg" becomes
   * ("Foo.Bar", "1.2.3"). Every failure, including null inputs, is an IllegalArgumentException.
   */
  private ComponentIdentifier getIdentifier(final String format, final String itemPath) {
    if (itemPath != null && format != null) {
      switch (format) {
        case "maven":
          // A null result means the path does not fit the Maven layout.
          final Gav gav = m2GavCalculator.pathToGav(itemPath);
          if (gav == null) {
            throw new IllegalArgumentException("Malformed Maven component with item path " + itemPath + ".");
          }
          return ComponentIdentifier.createMavenCoordinates(gav.getGroupId(), gav.getArtifactId(),
                  gav.getVersion(), gav.getClassifier(), gav.getExtension());
        case "nuget":
          // One leading slash is stripped. Since split drops trailing empty strings, "a/b/c/"
          // still counts as three segments.
          String[] pathParts = (itemPath.startsWith("/") ? itemPath.substring(1) : itemPath).split("/");
          if (pathParts.length != 3) {
            throw new IllegalArgumentException("Malformed NuGet component with item path " + itemPath + ".");
          }
          return ComponentIdentifier.createNugetCoordinates(pathParts[0], pathParts[1]);
      }
      // Reached by any format other than the two cases, as the switch has no default.
      throw new IllegalArgumentException("Unrecognized format, " + format + ", cannot identify component.");
    }
    throw new IllegalArgumentException("Unable to parse component identifier from null item path or format.");
  }

  private Response doGet(final HttpServletRequest request,
                         final String repoId,
                         final String format,
                         final String itemPath,
                         final String fullPath)
          throws AccessDeniedException, IOException, IllegalOperationException
  {
    // The license is checked first, so an unlicensed server shows the license page even to
    // anonymous users and for static files.
    if (!license.isDetailedReportSupported()) {
      return getErrorContent(LICENSE_REQUIRED);
    }
    if (security.isAnonymousUser(request)) {
      return getErrorContent(PRIVILEGES_REQUIRED);
    }
    return getContent(repoId, getComponentFormat(format), itemPath, fullPath);
  }

  private String getBase64ItemPath(final String encoded)
  {
    // The whole item URI arrives Base64-encoded in one path segment, so its slashes cannot clash
    // with the route.
    String decoded = Base64.decodeToString(encoded);
    // Everything up to and including the first "/content/" is removed, e.g.
    // "/nexus/content/repositories/x/a.jar" becomes "repositories/x/a.jar"; a string without that
    // marker is returned whole.
    int index = decoded.indexOf("/content/");
    if (index > -1) {
      decoded = decoded.substring(index + "/content/".length());
    }
    return decoded;
  }

  private String getComponentFormat(final String format) {
    // Any format starting with "maven", e.g. "maven2", becomes "maven" so that getIdentifier's
    // switch matches; other values, including null, pass through unchanged.
    if (format != null && format.startsWith("maven")) {
      return "maven";
    }
    return format;
  }

  private Response getComponentNotFoundContent(final String errorText) throws IOException
  {
    Map<String, Object> model = new HashMap<>();
    model.put("errorText", errorText);
    // Same model shape as getErrorContent, but rendered with the not-found template.
    return healthCheckResourceService.process("unknown-component.html", model);
  }

  private Response getContent(final String repoId,
                              final String format,
                              final String itemPath,
                              final String path)
          throws IOException, AccessDeniedException, IllegalOperationException
  {
    // Looked up by the full request path; a missing file is the one case that gives a plain 404
    // here.
    WebServerService.ContentItem item = healthCheckResourceService.getResource(path);
    if (item == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    // Only index.html is treated as a template. Other files skip the format, CLM and remote steps
    // and are sent with their own media type.
    if (!"index.html".equals(item.getFile().getName())) {
      return Response.ok(item.getFile(), item.getMediaType()).build();
    }

    // A null format cannot be identified, so the page explains that instead of attempting the
    // lookup.
    if (format == null) {
      return getErrorContent(FORMAT_INVALID);
    }

    // All three must hold; the redirect URI is relative, so it resolves against the current
    // request.
    boolean isCLMEnabled = license.isCLM() && clmConnector.isActive() && clmConnector.isConfigured();
    if (isCLMEnabled){
      return Response.temporaryRedirect(URI.create("healthcheck/clm/assets/version-graph/rm/nexus/index.html")).build();
    }

    String hash;
    ComponentIdentifier componentIdentifier;
    // Hash and identifier failures both show the identifier message. A missing repository or item
    // reaches here as an IOException from getHash, while AccessDeniedException and
    // IllegalOperationException propagate.
    try {
      hash = getHash(repoId, itemPath);
      componentIdentifier = getIdentifier(format, itemPath);
    } catch (IllegalArgumentException|IOException e) {
      return getErrorContent(ERROR_COMPONENT_IDENTIFIER_MESSAGE_BASE + e.getMessage());
    }

    HttpResult result;
    try {
      // A remote call that throws becomes an error page instead of an exception.
      result = insight.getComponentDetails(hash, componentIdentifier);
    } catch (IOException e) {
      return getErrorContent(ERROR_MESSAGE_BASE + e.getMessage());
    }

    // The finally block closes the result on every path once it exists, including when conversion
    // or rendering throws.
    try {
      if (!result.isSuccess()) {
        // A remote 404 means the component is unknown. Other failures show the response body, or
        // the status text when the body is null or empty.
        if (404 == result.getStatusCode()) {
          return getComponentNotFoundContent(COMPONENT_NOT_FOUND);
        }
        String errorMessageBody = IOUtils.toString(result.getInputStream(), result.getContentCharset());
        if (Strings.isNullOrEmpty(errorMessageBody)) {
          return getErrorContent(ERROR_MESSAGE_BASE + result.getStatusText());
        }
        return getErrorContent(ERROR_MESSAGE_BASE + errorMessageBody);
      }
      final RepoHealthCheckComponentDetails details = insight.convertComponentDetails(result);
      // The requested index.html is rendered with the model built from the converted details.
      return healthCheckResourceService.process(item, getTemplateModel(details));
    }
    finally {
      result.close();
    }
  }

  /**
   * Renders the shared error template; every error path in getContent and doGet goes through here
   * or through the not-found variant.
   */
  private Response getErrorContent(final String errorText) throws IOException
  {
    Map<String, Object> model = new HashMap<>();
    model.put("errorText", errorText);
    return healthCheckResourceService.process("error.html", model);
  }

  /**
   * Reads the item's "digest.sha1" attribute. Null ids raise IllegalArgumentException and a
   * missing repository or item raises IOException, so callers can tell bad input from lookup
   * failure.
   */
  private String getHash(final String repoId, final String itemPath) throws AccessDeniedException, IllegalOperationException, IOException {
    if (repoId != null && itemPath != null) {
      try {
        Repository repo = repositoryRegistry.getRepository(repoId);
        StorageItem storedItem = repo.retrieveItem(new ResourceStoreRequest(itemPath));
        return storedItem.getRepositoryItemAttributes().get("digest.sha1");
      } catch (ItemNotFoundException|NoSuchRepositoryException e) {
        // The original exception is kept as the cause; the hash endpoint lets it propagate, and
        // getContent turns it into an error page.
        throw new IOException(e);
      }
    }
    else {
      throw new IllegalArgumentException("Unable to get hash for null repository id or item path.");
    }
  }

  private Map<String, Object> getTemplateModel(final RepoHealthCheckComponentDetails details)
  {
    // Converts each License to its name so that templates receive plain strings.
    Function<License, String> licenseNameTransformer = new Function<License, String>()
    {
      @Nullable
      @Override
      public String apply(License license) {
        return license.getLicenseName();
      }
    };

    // Collections2.transform returns lazy views, so the names are read when the template walks the
    // collections.
    Collection<String> declaredLicenseNames = Collections2.transform(details.getDeclaredLicenses(), licenseNameTransformer);
    Collection<String> observedLicenseNames = Collections2.transform(details.getObservedLicenses(), licenseNameTransformer);

    Map<String, Object> model = new HashMap<>();

    // These key names are what the index.html template sees; renaming one here must match the
    // template.
    model.put("threatLevelId", details.getLicenseThreatLevelId());
    model.put("threatName", details.getLicenseThreatName());
    model.put("declaredLicenses", declaredLicenseNames);
    model.put("observedLicenses", observedLicenseNames);

    model.put("securityDetails", details.getSecurityVulnerabilities());

    return model;
  }
}
