/*
 * Customizes the HTTP client builder so that each outgoing request carries the CLM trust-store key
 * in its HttpContext, under the attribute name TrustStoreKey.HTTP_CTX_KEY that trust-store code
 * can read.
 */
package com.telralix.nexus.clm;

import com.telralix.nexus.clm.model.ClmTrustStoreKey;
import com.telralix.nexus.ssl.model.TrustStoreKey;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class ProHttpClientBuilderCustomizer
    extends ComponentSupport
    implements HttpClientBuilderCustomizer
{

  @Override
  public void customize(final Hc4Provider.Builder builder) {
    // addInterceptorFirst runs this ahead of interceptors already on the builder, and the
    // attribute is set again on every request.
    builder.getHttpClientBuilder().addInterceptorFirst(new HttpRequestInterceptor()
    {
      @Override
      public void process(final HttpRequest request, final HttpContext context) {
        context.setAttribute(TrustStoreKey.HTTP_CTX_KEY, ClmTrustStoreKey.clmTrustStoreKey());
      }
    });
  }
}
