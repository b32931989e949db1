/*
 * Stand-in for the host's preemptive authentication: sends the basic credentials of the request's target with
 * the first request instead of waiting for a challenge.
 */
package org.sonatype.nexus.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

public class PreemptiveAuthHttpRequestInterceptor
    implements HttpRequestInterceptor
{
  @Override
  public void process(final HttpRequest request, final HttpContext context) {
    HttpClientContext clientContext = HttpClientContext.adapt(context);
    CredentialsProvider provider = clientContext.getCredentialsProvider();
    HttpHost target = clientContext.getTargetHost();
    if (provider == null || target == null || clientContext.getAuthCache() != null
        && clientContext.getAuthCache().get(target) != null) {
      return;
    }
    Credentials credentials = provider.getCredentials(new AuthScope(target));
    if (credentials != null && !request.containsHeader("Authorization")) {
      org.apache.http.impl.client.BasicAuthCache cache = new org.apache.http.impl.client.BasicAuthCache();
      cache.put(target, new BasicScheme());
      clientContext.setAuthCache(cache);
    }
  }
}
