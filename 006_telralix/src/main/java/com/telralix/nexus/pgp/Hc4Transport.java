/*
 * Fetches a URL with one HTTP GET through the given client and returns the whole response body
 * buffered in memory, accepting only the listed status codes.
 */
package com.telralix.nexus.pgp;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.telralix.mercury.plexus.pgp.Transport;
import com.telralix.mercury.plexus.pgp.TransportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Hc4Transport implements Transport {
  private final HttpClient httpClient;

  public Hc4Transport(final HttpClient httpClient) {
    this.httpClient = Preconditions.checkNotNull(httpClient);
  }

  /**
   * A status not in acceptCodes throws TransportException with that code; for example, acceptCodes
   * {200} and a 404 reply. With no codes given, every status is rejected.
   */
  @Override
  public InputStream fetch(final String url, final int... acceptCodes) throws TransportException, IOException {
    HttpGet get = new HttpGet(url);
    try {
      HttpResponse response = httpClient.execute(get);
      try {
        final int statusCode = response.getStatusLine().getStatusCode();
        if (!Ints.contains(acceptCodes, statusCode)) {
          throw new TransportException("Unexpected response status: " + response.getStatusLine(), statusCode);
        }
        // The body is copied into a byte array so the returned stream stays readable after the
        // entity is released.
        return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
      } finally {
        // Consuming the entity in finally releases the connection both on success and on a
        // rejected status.
        EntityUtils.consume(response.getEntity());
      }
    } catch (TransportException | IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(String.format("Could not fetch URL: %s", url), e);
    }
  }
}
