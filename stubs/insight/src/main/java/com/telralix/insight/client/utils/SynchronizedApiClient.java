// Stand-in for the client library's SynchronizedApiClient (outside library): a REST client for one server whose
// calls are serialised per user, so one user's requests never overlap (as service rate limits ask).
package com.telralix.insight.client.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.HttpRequest;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class SynchronizedApiClient
{
  private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

  private final HttpClientUtils.Configuration configuration;

  private final CloseableHttpClient client;

  private volatile String synchronizationKey;

  protected SynchronizedApiClient(final HttpClientUtils.Configuration configuration) {
    this.configuration = configuration;
    this.client = HttpClientUtils.createClient(configuration);
  }

  /**
   * A request to the server URL with these path segments appended.
   */
  protected Request path(final String... segments) {
    return new Request(UrlUtils.appendUrlPaths(configuration.getServerUrl(), segments));
  }

  /**
   * @throws HttpResponseException for a status outside 2xx, its message holding the reason and the body
   */
  protected void verifyStatusCode(final Result result) throws HttpResponseException {
    if (result.status() < 200 || result.status() > 299) {
      throw new HttpResponseException(result.status(),
          result.message() + (result.text() == null ? "" : ": " + result.text()));
    }
  }

  /**
   * Hook to add headers before a request is sent.
   */
  protected HttpRequest prepareRequest(final HttpRequest request) {
    return request;
  }

  /**
   * The id of the user behind the credentials, or null when unknown.
   */
  protected String getScmUserId() {
    return null;
  }

  /**
   * The key requests share when the user is unknown.
   */
  protected String getFallbackSynchronizationKey() {
    return getClass().getName();
  }

  protected String getApiClientId() {
    return getClass().getSimpleName();
  }

  /**
   * Hook for a client's rate-limit reader; this class does not use one.
   */
  protected Object getRateLimitCapturer() {
    return null;
  }

  public String getUserId() {
    return getScmUserId();
  }

  private String getSynchronizationKey() {
    if (synchronizationKey == null) {
      String user = getScmUserId();
      synchronizationKey = getApiClientId() + ":" + (user != null ? user : getFallbackSynchronizationKey());
    }
    return synchronizationKey;
  }

  public class Request
  {
    private final URIBuilder uri;

    Request(final String url) {
      try {
        this.uri = new URIBuilder(url);
      }
      catch (URISyntaxException e) {
        throw new IllegalArgumentException("Invalid URL: " + url, e);
      }
    }

    /**
     * Adds query parameters given as name, value, name, value...
     */
    public Request query(final String... namesAndValues) {
      for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
        uri.addParameter(namesAndValues[i], namesAndValues[i + 1]);
      }
      return this;
    }

    public Result get() throws IOException {
      return get(true);
    }

    /**
     * @param synchronize false to send at once, beside other requests of the same user
     */
    public Result get(final boolean synchronize) throws IOException {
      return execute(new HttpGet(), synchronize, 0);
    }

    public Result post(final HttpEntity entity) throws IOException {
      return postWithDelay(entity, 0);
    }

    /**
     * Waits {@code delayMillis} in the user's turn before posting, so requests of that user are spaced out.
     */
    public Result postWithDelay(final HttpEntity entity, final int delayMillis) throws IOException {
      return execute(withEntity(new HttpPost(), entity), true, delayMillis);
    }

    public Result put(final HttpEntity entity) throws IOException {
      return execute(withEntity(new HttpPut(), entity), true, 0);
    }

    public Result patch(final HttpEntity entity) throws IOException {
      return execute(withEntity(new HttpPatch(), entity), true, 0);
    }

    public Result delete() throws IOException {
      return execute(new HttpDelete(), true, 0);
    }

    private HttpRequestBase withEntity(final HttpEntityEnclosingRequestBase request, final HttpEntity entity) {
      request.setEntity(entity);
      return request;
    }

    private Result execute(final HttpRequestBase request, final boolean synchronize, final int delayMillis)
        throws IOException
    {
      try {
        request.setURI(uri.build());
      }
      catch (URISyntaxException e) {
        throw new IOException(e);
      }
      prepareRequest(request);
      ReentrantLock lock = synchronize ? LOCKS.computeIfAbsent(getSynchronizationKey(), k -> new ReentrantLock()) : null;
      if (lock != null) {
        lock.lock();
      }
      try {
        if (delayMillis > 0) {
          Thread.sleep(delayMillis);
        }
        try (CloseableHttpResponse response = client.execute(request)) {
          return new Result(response);
        }
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted before sending " + request.getURI(), e);
      }
      finally {
        if (lock != null) {
          lock.unlock();
        }
      }
    }
  }
}
