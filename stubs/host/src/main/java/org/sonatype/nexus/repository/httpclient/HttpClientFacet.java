/*
 * Stand-in for the host's HTTP client facet: the client a proxy repository reaches its remote with.
 */
package org.sonatype.nexus.repository.httpclient;

import org.apache.http.client.HttpClient;
import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface HttpClientFacet
    extends Facet
{
  HttpClient getHttpClient();

  /**
   * The bearer token of the remote's authentication, if one is configured.
   */
  String getBearerToken();
}
