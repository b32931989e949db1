/*
 * Builds an external base URL string from a request URI: scheme and host, the port only when it is
 * not the default for the scheme, and, when a repository name is given, the URI path followed by
 * /repository/ and that name. Both public entry points delegate to the same builder.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.net.URI;
import java.util.Objects;

public class DockerForwardingUtils
{

  public static StringBuilder getUrlForLocationFromHeaders(final URI uri, final String repositoryName)
  {
    return getUrlWithPort(uri, repositoryName);
  }

  public static StringBuilder getUrlForLocationFromHttpFields(final URI uri, final String repositoryName)
  {
    return getUrlWithPort(uri, repositoryName);
  }

  private static StringBuilder getUrlWithPort(final URI uri, final String repositoryName)
  {
    String scheme = uri.getScheme();
    String host = uri.getHost();
    int port = uri.getPort();
    StringBuilder externalUrl = new StringBuilder(scheme).append("://").append(host);
    if (isNotCanonicalPort(port, scheme)) {
      externalUrl.append(':').append(port);
    }
    if (Objects.nonNull(repositoryName)) {
      externalUrl.append(uri.getPath()).append("/repository/").append(repositoryName);
    }
    return externalUrl;
  }

  private static boolean isNotCanonicalPort(int port, String scheme) {
    if (port < 1) {
      return false;
    }
    return !((port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme)));
  }
}
