/*
 * Stand-in for the host's proxy facet base: serves cached content while it is fresh (content and metadata
 * each have a maximum age, proxy.contentMaxAge / proxy.metadataMaxAge in minutes, 1440 when not set), else
 * fetches it from proxy.remoteUrl with the repository's HTTP client and stores it; when the remote fails the
 * stale content, if any, is served. Before content not cached yet is fetched, the proxy cache throttles are asked.
 */
package org.sonatype.nexus.repository.content.facet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.time.Duration;
import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheControllerHolder;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.proxy.ProxyCacheThrottle;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.proxy.ProxyServiceException;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.HttpEntityPayload;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ContentProxyFacetSupport
    extends FacetSupport
    implements ProxyFacet
{
  /**
   * The context attribute holding the remote's last HTTP response (its headers still readable).
   */
  public static final String HTTP_RESPONSE = "request.http_response";

  protected CacheControllerHolder cacheControllerHolder;

  private URI remoteUrl;

  private Duration metadataMaxAge;

  private ObjectProvider<ProxyCacheThrottle> cacheThrottles;

  @Autowired
  public void setProxyCacheThrottles(final ObjectProvider<ProxyCacheThrottle> cacheThrottles) {
    this.cacheThrottles = cacheThrottles;
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    String url = configuration.attributes("proxy").get("remoteUrl", String.class);
    remoteUrl = url == null || url.isBlank() ? null : URI.create(url.endsWith("/") ? url : url + "/");
    cacheControllerHolder = new CacheControllerHolder(
        new CacheController(configuration.attributes("proxy").get("contentMaxAge", Integer.class, 1440), null),
        new CacheController(configuration.attributes("proxy").get("metadataMaxAge", Integer.class, 1440), null));
    metadataMaxAge = Duration.ofMinutes(configuration.attributes("proxy").get("metadataMaxAge", Integer.class, 1440));
  }

  @Override
  public URI getRemoteUrl() {
    return remoteUrl;
  }

  @Nullable
  @Override
  public Content get(final Context context) throws IOException {
    Content content = getCachedContent(context);
    if (content != null && !isStale(context, content)) {
      return content;
    }
    if (content == null && cacheThrottles != null) {
      cacheThrottles.forEach(throttle -> throttle.checkCaching(getRepository()));
    }
    return doGet(context, content);
  }

  /**
   * Fetches and stores the content; when the remote fails the stale content, if any, is returned.
   */
  @Nullable
  protected Content doGet(final Context context, @Nullable final Content staleContent) throws IOException {
    try {
      Content remote = fetch(context, staleContent);
      if (remote != null) {
        return store(context, remote);
      }
    }
    catch (ProxyServiceException | IOException e) {
      if (staleContent == null) {
        throw e;
      }
      log.warn("Serving stale content of {}: remote failed: {}", getRepository().getName(), e.getMessage());
    }
    return staleContent;
  }

  protected boolean isStale(final Context context, final Content content) {
    return getCacheController(context).isStale(content.getAttributes().get(CacheInfo.class));
  }

  /**
   * The context is not read, so every request is judged by the content cache controller.
   * proxy.metadataMaxAge therefore never applies unless a subclass overrides this. The host's
   * proxy facet picks the content or metadata controller by the cache type the context carries.
   */
  protected CacheController getCacheController(final Context context) {
    return cacheControllerHolder.getContentCacheController();
  }

  @Nullable
  protected abstract Content getCachedContent(Context context) throws IOException;

  protected abstract Content store(Context context, Content content) throws IOException;

  protected abstract String getUrl(Context context);

  @Nullable
  protected Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    return fetch(getUrl(context), context, stale);
  }

  /**
   * The stale content is ignored here: no If-Modified-Since or If-None-Match header is sent. A 304
   * answer gives null, so doGet serves the stale copy without refreshing its cache info. The
   * host's proxy facet sends those headers from the stale content and marks it verified on 304.
   */
  @Nullable
  protected Content fetch(final String url, final Context context, @Nullable final Content stale) throws IOException {
    HttpClient client = facet(HttpClientFacet.class).getHttpClient();
    URI uri = remoteUrl != null ? remoteUrl.resolve(url) : URI.create(url);
    HttpRequestBase request = buildFetchHttpRequest(uri, context);
    log.debug("Fetching {}", uri);
    HttpResponse response = execute(context, client, request);
    context.getAttributes().set(HTTP_RESPONSE, response);
    int status = response.getStatusLine().getStatusCode();
    if (status == 200 && response.getEntity() != null) {
      return createContent(context, response);
    }
    try {
      log.debug("Remote {} answered {}", uri, response.getStatusLine());
      mayThrowProxyServiceException(response);
      return null;
    }
    finally {
      HttpClientUtils.closeQuietly(response);
    }
  }

  protected HttpResponse execute(final Context context, final HttpClient client, final HttpRequestBase request)
      throws IOException
  {
    return client.execute(request);
  }

  protected HttpRequestBase buildFetchHttpRequest(final URI uri, final Context context) {
    return new HttpGet(uri);
  }

  /**
   * The remote's answer as content, its body still to be read.
   */
  protected Content createContent(final Context context, final HttpResponse response) {
    Content content = new Content(new HttpEntityPayload(response, response.getEntity()));
    Header lastModified = response.getFirstHeader("Last-Modified");
    if (lastModified != null) {
      try {
        content.getAttributes().set(Content.CONTENT_LAST_MODIFIED, OffsetDateTime.from(
            ZonedDateTime.parse(lastModified.getValue(), DateTimeFormatter.RFC_1123_DATE_TIME)));
      }
      catch (java.time.format.DateTimeParseException e) {
        log.debug("Remote Last-Modified not understood: {}", lastModified.getValue());
      }
    }
    content.getAttributes().set(CacheInfo.class, getCacheController(context).current());
    return content;
  }

  /**
   * The body of a remote URI fetched with the repository's HTTP client (to be closed), null unless answered 200.
   */
  @Nullable
  protected Payload getPayload(final Repository repository, final URI uri) throws IOException {
    HttpResponse response = repository.facet(HttpClientFacet.class).getHttpClient().execute(new HttpGet(uri));
    if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
      return new HttpEntityPayload(response, response.getEntity());
    }
    HttpClientUtils.closeQuietly(response);
    return null;
  }

  /**
   * A request path as sent to the remote: each segment percent-encoded, unless the repository keeps the encoded
   * characters of its paths (proxy.preserveEncodedCharacters).
   */
  protected String encodePathForRemote(final String path) throws UnsupportedEncodingException {
    if (getEncodingHelper().shouldPreserveEncodedCharacters()) {
      return path;
    }
    String[] segments = path.split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      segments[i] = URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20");
    }
    return String.join("/", segments);
  }

  protected EncodingHelper getEncodingHelper() {
    return new EncodingHelper(
        getRepository().getConfiguration().attributes("proxy").get("preserveEncodedCharacters", Boolean.class, false));
  }

  /**
   * How the repository sends paths to its remote.
   */
  public record EncodingHelper(boolean shouldPreserveEncodedCharacters)
  {
  }

  /**
   * Refuses a remote answer other than success without a body, "not found" or "not modified".
   */
  protected void mayThrowProxyServiceException(final HttpResponse httpResponse) {
    int status = httpResponse.getStatusLine().getStatusCode();
    if ((status < 200 || status > 299) && status != 404 && status != 304) {
      throw new ProxyServiceException("Remote answered " + httpResponse.getStatusLine());
    }
  }

  /**
   * The proxy's settings.
   */
  @Override
  public Config getConfiguration() {
    return new Config(remoteUrl, metadataMaxAge);
  }

  public static class Config
  {
    private final URI remoteUrl;

    private final Duration metadataMaxAge;

    Config(final URI remoteUrl, final Duration metadataMaxAge) {
      this.remoteUrl = remoteUrl;
      this.metadataMaxAge = metadataMaxAge;
    }

    public Duration getMetadataMaxAge() {
      return metadataMaxAge;
    }

    public URI getRemoteURL() {
      return remoteUrl;
    }
  }
}
