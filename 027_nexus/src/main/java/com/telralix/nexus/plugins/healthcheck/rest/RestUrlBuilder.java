/*
 * Builds URLs to health-check REST resources by filling a template's repository and path
 * placeholders and prefixing the base from BaseUrlHolder plus "/service/rest".
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;

public class RestUrlBuilder extends ComponentSupport
{
  private static final Logger log = LoggerFactory.getLogger(RestUrlBuilder.class);

  /**
   * Any "current/" in path, matched anywhere and every time, becomes basePath+"/". Otherwise
   * basePath is prepended. Example: template "/x/{repositoryName}/{path:.*}", id "r", basePath
   * "b", path "current/a" gives base+"/service/rest/x/r/b/a".
   */
  public String buildUrl(String resource, String repositoryId, String path, final String basePath) {
    return BaseUrlHolder.get() +
        "/service/rest" +
        resource.replace("{repositoryName}", repositoryId)
            .replace("{path:.*}", path.contains("current/") ? path.replace("current/", basePath + "/") : basePath + "/" + path);
  }

  public String buildRelativeUrlForClient(final String resource, final String repositoryId, final String path) {
    String nexusContextPath = "";
    try {
      final URI baseUrl = new URI(BaseUrlHolder.get());
      nexusContextPath = baseUrl.getPath();
    } catch (URISyntaxException ex) {
      log.warn("Error parsing baseUrl: {}", BaseUrlHolder.get(), ex);
    }

    return nexusContextPath +
            "/service/rest" +
            resource.replace("{repositoryName}", repositoryId)
                    .replace("{path:.*}", path.contains("current/") ? path : ("current/" + path));
  }
}
