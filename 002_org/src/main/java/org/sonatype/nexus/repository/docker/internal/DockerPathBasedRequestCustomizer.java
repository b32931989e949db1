package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.docker.DockerPathEnabledRepositories;

/**
 * Customize requests for docker path headers.  This is for a jetty customizer
 * so the request and attributes will carry over throughout the request.
 *
 * Default nexus is /repository/{name}.  The path should be v1/v2
 * The docker flow would be: v[1|2]/{name}
 */
public class DockerPathBasedRequestCustomizer
    extends ComponentSupport
    implements HttpConfiguration.Customizer
{
  private static final String REPOSITORY = "repository";

  private static final String DOCKER_V1_REQUEST_PREFIX = "/v1";

  private static final String DOCKER_V2_REQUEST_PREFIX = "/v2";

  private final Integer jettyPort;

  private final Integer jettySslPort;

  private final String repositoryRequestPathPrefix;

  public DockerPathBasedRequestCustomizer(final String contextPath, final Integer jettyPort,
                                          final Integer jettySslPort)
  {
    this.jettyPort = jettyPort;
    this.jettySslPort = jettySslPort;
    // Ensures exactly one slash before "repository": context path "/" gives "/repository", and
    // "/nexus" gives "/nexus/repository".
    String nexusContextPath = Preconditions.checkNotNull(contextPath) + (contextPath.endsWith("/") ? "" : "/");
    this.repositoryRequestPathPrefix = nexusContextPath + REPOSITORY;
  }

  @Override
  public Request customize(final Request request, final HttpFields.Mutable mutable) {
    final HttpURI uri = request.getHttpURI();
    final String path = uri.getPath();

    if (path == null) {
      log.debug("Invalid URL for request: {}", request);
      return request;
    }

    // If the request is a Docker request
    if (path.startsWith(DOCKER_V1_REQUEST_PREFIX) || path.startsWith(DOCKER_V2_REQUEST_PREFIX)) {
      return translateToRepositoryPath(request, path, uri);
    }

    return request;
  }

  private boolean isJettyPort(final Request request) {
    int localPort = Request.getLocalPort(request);

    if (localPort != jettyPort && localPort != jettySslPort) {
      return false;
    }

    return true;
  }

  private Request translateToRepositoryPath(
      final Request request,
      final String path,
      final HttpURI uri)
  {
    // The path starts with "/v1" or "/v2" here, so its first three characters are the version
    // prefix.
    final String version = path.substring(0, 3);

    // Only requests arriving on the configured HTTP or HTTPS port are rewritten; others pass
    // through unchanged.
    if (!isJettyPort(request)) {
      log.debug("Request uri not on a jetty port {}", uri);
      return request;
    }

    // A bare "/v2/" names no repository, so it is routed to the first path-enabled repository.
    if (path.equals("/v2/")) {
      return translatePathBasedLoginRequest(request);
    }

    // a bare "/v1" or "/v2" carries no repository name
    if (path.length() <= version.length()) {
      log.debug("No repository found for {}", uri);
      return request;
    }

    // Example: "/v2/hosted/library/alpine/manifests/latest" gives "hosted".
    final String pathDerivedRepositoryName =
        path.substring(version.length() + 1) // remove the prefix -v1 or v2
            .split("/")[0]; // and use the next URI element to look up the repo

    // Repositories without path-based routing are left to normal handling.
    if (!DockerPathEnabledRepositories.isPathEnabled(pathDerivedRepositoryName)) {
      log.debug("No repository found for {}", uri);
      return request;
    }

    return translatePathBasedRequest(request, path, uri, version, pathDerivedRepositoryName);
  }

  private Request translatePathBasedRequest(
          final Request request,
          final String path,
          final HttpURI uri,
          final String version,
          final String repositoryName)
  {
    log.debug("Processing docker path based request for {}", uri);

    // Grab the old location prior to adjusting.
    final String dockerLocation = request.getHttpURI().toString();

    // the rest of the path after the V1 or V2 identifier is the image path
    String imagePath = path.replaceFirst(version + "/" + repositoryName, "");
    log.debug("For {} dockerLocation {}", repositoryName, dockerLocation);

    // The pre-rewrite URI is kept as a request attribute so it stays available after the rewrite.
    request.setAttribute("dockerLocation", dockerLocation);

    // Marks the request as having its repository taken from the path.
    request.setAttribute("docker-path-provided-repo", true);

    // Rewrite the URI as /repository/{name}/v1/..
    final String newPath = repositoryRequestPathPrefix + "/" + repositoryName + version + imagePath;
    // Example: with prefix "/repository", "/v2/hosted/alpine/manifests/latest" becomes
    // "/repository/hosted/v2/alpine/manifests/latest". Only the path text is replaced, so host and
    // query are kept.
    final HttpURI newUri = HttpURI.build(uri.toString().replace(path, newPath));

    log.debug("Rewrote original docker path based request: {} to: {}", uri, newUri);

    // Returns a request that serves the rewritten URI in place of the original.
    return Request.serveAs(request, newUri);
  }

  /**
   * Translate a docker login for path based routing, it's expecting /v2
   * At this point no data is available to indicate what repo they are trying contact
   * If there is a docker repository with path based routing enabled, then the
   * first such repository will be used
   */
  private Request translatePathBasedLoginRequest(final Request request) {
    // at this point this only occurs on /v2/ requests
    final HttpURI uri = request.getHttpURI();
    log.debug("Processing docker /v2 request on baseURI: {}", uri);
    // With no path-enabled repository, the "/v2/" request passes through unchanged.
    final Optional<String> firstRepoAvailable = DockerPathEnabledRepositories.getFirst();
    String newPath;

    if (firstRepoAvailable.isPresent()) {
      // Example: a first repository "hosted" with prefix "/repository" gives
      // "/repository/hosted/v2/".
      newPath = ("%s/%s/v2/").formatted(repositoryRequestPathPrefix, firstRepoAvailable.get());
      final HttpURI newUri = HttpURI.build(uri.toString().replace(uri.getPath(), newPath));
      log.debug("Found a qualifying docker repo redirection request {} to {}", uri, newUri);
      return Request.serveAs(request, newUri);
    }
    else {
      log.debug("No Docker repos with path based routing configured");
    }

    return request;
  }
}
