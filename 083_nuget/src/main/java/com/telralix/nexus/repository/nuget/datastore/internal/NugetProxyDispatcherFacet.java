/*
 * Downloads one remote resource through the proxy repository's own HTTP client. The address is
 * resolved against the configured remote URL. A 200 answer with a body becomes in-memory content
 * carrying the remote's content type, and any other answer becomes null.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Fetches content at an address the remote gave (for example a V2 entry's package location, taken relative to the
 * remote's address) through the proxy's HTTP client; null when the remote has none there.
 */
@Component
@Facet.Exposed
@Scope("prototype")
public class NugetProxyDispatcherFacet
    extends FacetSupport
{
  @Nullable
  public Content fetch(final String url, final Context context, @Nullable final Content stale) throws IOException {
    // An absolute address is used as given, while a relative one is joined to the remote URL by
    // URI resolution.
    HttpResponse response = facet(HttpClientFacet.class).getHttpClient()
        .execute(new HttpGet(facet(ProxyFacet.class).getRemoteUrl().resolve(url)));
    HttpEntity entity = response.getEntity();
    try {
      // Any status other than 200, redirects and 404 included, or a missing body gives null after
      // a debug log.
      if (response.getStatusLine().getStatusCode() != HttpStatus.OK || entity == null) {
        log.debug("Remote of {} answered {} for {}", getRepository().getName(), response.getStatusLine(), url);
        return null;
      }
      String contentType = entity.getContentType() != null ? entity.getContentType().getValue() : null;
      // The whole body is read into memory, and the content type is null when the remote sends
      // none.
      return new Content(new BytesPayload(EntityUtils.toByteArray(entity), contentType));
    }
    finally {
      // Runs on both the null path and the success path, so the response body is always consumed
      // and its connection can be reused.
      EntityUtils.consumeQuietly(entity);
    }
  }
}
