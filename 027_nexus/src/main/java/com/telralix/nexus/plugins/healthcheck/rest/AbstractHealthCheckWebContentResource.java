/*
 * Serves static files from a repository's health check report, and each subclass picks the base
 * directory the files come from. doGet first checks for a path starting with "current/". Such a
 * path is redirected to a URL built with the report's timestamp. Any other path loses its first
 * segment and is looked up in the repository's web server under the base directory. A found item
 * is streamed with expiry and last-modified headers. A missing path, server or item gives 404, and
 * an IOException gives 500.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public abstract class AbstractHealthCheckWebContentResource {

  /**
   * A path with this prefix plus "/" is redirected instead of being served.
   */
  public static final String CURRENT_REPORT = "current";

  private final WebServerManager webServerManager;

  public AbstractHealthCheckWebContentResource(final WebServerManager webServerManager) {
    super();
    this.webServerManager = Preconditions.checkNotNull(webServerManager);
  }

  protected Response doGet(final String uri,
                           final String repositoryName,
                           String path,
                           final HttpServletRequest request,
                           final HttpServletResponse response)
  {
    preGet(request);
    // The frame option limits framing to the same origin, and X-XSS-Protection 0 turns off the
    // browser's legacy XSS filter. Both are set before any branch, so they are also added on the
    // redirect.
    response.addHeader("X-Frame-Options", "SAMEORIGIN");

    response.setHeader("X-XSS-Protection", "0");

    try {
      String redirectPath = getRedirectPath(uri, path, repositoryName);
      // sendRedirect has already written the response, so null is returned and no entity follows.
      if (redirectPath != null) {
        response.sendRedirect(redirectPath);
        return null;
      }
      // After this null check the first segment is dropped, for example "a1b2/index.html" becomes
      // "index.html". A path with no slash stays whole because indexOf returns -1.
      if (path == null) {
        throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
      //discard the first path segment.
      path = path.substring(path.indexOf("/") + 1);
      final WebServerService webServer = webServerManager.getWebServer(repositoryName);
      if (webServer == null) {
        throw new WebApplicationException(Response.Status.NOT_FOUND);
      }

      // With base directory "summary", "index.html" is looked up as "summary/index.html".
      final WebServerService.ContentItem content =
          webServer.getContentItem(getBaseDirectory() + "/" + path);
      if (content == null || !content.exists()) {
        throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
      return Response
              .ok(content.getBlob().getInputStream(), content.getMediaType())
              .expires(new Date(System.currentTimeMillis() + 29030400L))
              .lastModified(new Date(content.getLastModified()))
              .build();
    }
    catch (IOException e) {
      // This covers failures from sendRedirect as well as from opening the blob stream.
      throw new WebApplicationException("Unable to process requested content.",
              Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Hook invoked before content is served. Default implementation returns true.
   * Override to implement customized behaviour.
   */
  protected boolean preGet(final HttpServletRequest request) {
    return true;
  }

  /**
   * Only "current/..." paths redirect, for example "current/index.html". The timestamp comes from
   * the "timestamp" bundle property and stays "unknown" when there is no web server or the
   * property is missing.
   */
  private String getRedirectPath(String uri, String path, String repositoryName) {
    if (path == null || !path.startsWith(CURRENT_REPORT + "/")) {
      return null;
    }
    String timestamp = "unknown";
    WebServerService webService = webServerManager.getWebServer(repositoryName);
    if (webService != null) {
      Properties reportProps = webService.getBundleProperties();
      timestamp = reportProps.getProperty("timestamp", timestamp);
    }
    return new RestUrlBuilder().buildUrl(uri, repositoryName, path, timestamp);
  }

  /**
   * This is the directory inside the report that content paths are resolved against.
   */
  protected abstract String getBaseDirectory();
}
