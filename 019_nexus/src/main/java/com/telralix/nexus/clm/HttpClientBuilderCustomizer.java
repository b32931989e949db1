package com.telralix.nexus.clm;

import org.sonatype.nexus.apachehttpclient.Hc4Provider;

/**
 * Changes the builder of the HTTP clients talking to the IQ server before they are built.
 */
public interface HttpClientBuilderCustomizer
{
  void customize(Hc4Provider.Builder builder);
}
