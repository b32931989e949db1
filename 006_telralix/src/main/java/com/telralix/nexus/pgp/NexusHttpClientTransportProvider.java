/*
 * Fetches URL contents over HTTP for transport callers, with every transport sharing one lazily
 * created HttpClient. Each fetch issues a GET, checks the status against the accepted codes,
 * buffers the whole body in memory, wraps it in a gzip decoder when the response says gzip, and
 * then releases the connection. Proxy settings come from the global remote storage context and are
 * re-applied whenever its change timestamp moves past the last one seen.
 */
package com.telralix.nexus.pgp;

import com.google.common.base.Throwables;
import com.google.common.primitives.Ints;
import com.telralix.mercury.plexus.pgp.Transport;
import com.telralix.mercury.plexus.pgp.TransportException;
import com.telralix.mercury.plexus.pgp.TransportProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.CustomMultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.slf4j.Logger;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.storage.remote.commonshttpclient.HttpClientProxyUtil;

/**
 * {@link TransportProvider} implementation using Nexus-controlled {@link HttpClient}.
 * 
 */
@Component(role = TransportProvider.class)
public class NexusHttpClientTransportProvider
    implements TransportProvider
{
  @Requirement
  private Logger logger;

  @Requirement
  private NexusConfiguration nexusConfiguration;

  /**
   * Starts at 0, so the first call applies proxy settings whenever the context's timestamp is
   * positive.
   */
  private long lastChanged = 0;

  private HttpClient httpClient;

  /**
   * Synchronized so concurrent fetches create only one client, and the proxy update and timestamp
   * record happen together.
   */
  private synchronized HttpClient getHttpClient() {
    if (httpClient == null) {
      httpClient = new HttpClient(new CustomMultiThreadedHttpConnectionManager());
    }

    // re-apply proxy settings only when the global remote storage context has changed
    if (nexusConfiguration.getGlobalRemoteStorageContext().getLastChanged() > lastChanged) {
      HttpClientProxyUtil.applyProxyToHttpClient(httpClient, nexusConfiguration.getGlobalRemoteStorageContext(),
          logger);
      lastChanged = nexusConfiguration.getGlobalRemoteStorageContext().getLastChanged();
    }
    return httpClient;
  }

  public Transport getTransport() {
    return new Transport()
    {

      public InputStream fetch(final String url, final int... acceptCodes)
          throws TransportException, IOException
      {
        final GetMethod get = new GetMethod(url);
        try {
          final int resultCode = getHttpClient().executeMethod(get);
          // With no accept codes given, Ints.contains is false for every code, so every response
          // is rejected.
          if (!Ints.contains(acceptCodes, resultCode)) {
            throw new TransportException("Unexpected response code " + resultCode, resultCode);
          }
          // The body is copied into memory, so the returned stream stays readable after the
          // connection is released in finally.
          InputStream is = new ByteArrayInputStream(get.getResponseBody());
          if (get.getResponseHeader("Content-Encoding") != null
              && "gzip".equals(get.getResponseHeader("Content-Encoding").getValue())) {
            is = new GZIPInputStream(is);
          }
          return is;
        }
        catch (Exception e) {
          // IOExceptions are rethrown unchanged; any other exception is wrapped with the URL in
          // its message.
          Throwables.propagateIfInstanceOf(e, IOException.class);
          throw new IOException(String.format("Could not fetch URL: %s", url), e);
        }
        finally {
          // Runs on success and failure alike, handing the connection back to the connection
          // manager.
          get.releaseConnection();
        }
      }
    };
  }
}
