/*
 * Fetches Hugging Face content from the configured remote for a proxy repository and caches it
 * through HuggingFaceContentFacet. On each outgoing call, execute reads the bearer token from the
 * repository's HttpClientFacet into a field and adds it as an Authorization header. When the
 * incoming request has query parameters, execute also rebuilds the request so they reach the
 * remote. Responses become Content carrying selected remote headers as attributes, and store picks
 * putFile, putRevision or put from the AssetKind placed in the context by routing. A 401 with a
 * gated-repository error code is raised as a bypass error, and metadata kinds use the metadata
 * cache controller.
 */
package com.telralix.nexus.repository.huggingface.datastore.internal.proxy;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telralix.nexus.repository.huggingface.AssetKind;
import com.telralix.nexus.repository.huggingface.datastore.HuggingFaceContentFacet;
import com.telralix.nexus.repository.huggingface.util.HuggingFacePaths;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.proxy.BypassHttpErrorException;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Facet.Exposed
@Component
@Scope("prototype")
public class HuggingFaceProxyFacet
    extends ContentProxyFacetSupport
{
  /**
   * Refreshed from HttpClientFacet at the start of every execute call and cleared by doUpdate; it
   * is instance state shared by all requests passing through this facet.
   */
  private String unencryptedBearerToken;

  private static final String X_ERROR_CODE_HEADER = "X-Error-Code";

  private static final String GATED_REPO_ERROR_CODE = "GatedRepo";

  @Override
  protected Content getCachedContent(final Context context) throws IOException {
    return content().get(path(context)).orElse(null);
  }

  @Override
  protected HttpResponse execute(
      final Context context,
      final HttpClient client,
      final HttpRequestBase request) throws IOException
  {
    // A null repository, facet or token leaves the field null, and then no Authorization header is
    // added.
    unencryptedBearerToken = Optional.ofNullable(getRepository())
        .map(repo -> repo.facet(HttpClientFacet.class))
        .map(HttpClientFacet::getBearerToken)
        .orElse(null);
        
    if (Objects.nonNull(unencryptedBearerToken) && StringUtils.isNotBlank(unencryptedBearerToken)) {
      request.setHeader("Authorization", "Bearer " + unencryptedBearerToken);
    }
    Parameters parameters = context.getRequest().getParameters();
    // Without query parameters the request built by the support class is sent unchanged.
    if (parameters.isEmpty()) {
      return super.execute(context, client, request);
    }
    HttpRequestBase requestWithParameters = createRequestWithParameters(context, parameters);
    // The rebuilt request is a new object, so the Authorization header set above is copied onto
    // it; a null result (URI error or unsupported method such as HEAD) falls back to the original
    // request.
    if (requestWithParameters != null && request.containsHeader("Authorization")) {
      requestWithParameters.setHeader(request.getFirstHeader("Authorization"));
    }
    return super.execute(context, client, requestWithParameters != null ? requestWithParameters : request);
  }

  @Override
  protected void doUpdate(final Configuration configuration) throws Exception {
    super.doUpdate(configuration);
    // Clearing the token after a configuration change drops the old value; execute reads the
    // current one on its next call.
    unencryptedBearerToken = null;
  }

  @Override
  protected Content store(final Context context, final Content content) throws IOException
  {
    // Tokens captured by the route's TokenMatcher pattern; a token absent from the pattern comes
    // back null, e.g. a missing namespace becomes an empty namespace in putFile.
    Map<String, String> state = context.getAttributes().require(TokenMatcher.State.class).getTokens();

    Content result;

    // The kind is put into the context by the recipe's setKind handler before proxyHandler runs;
    // require fails when it is absent.
    switch (context.getAttributes().require(AssetKind.class)) {
      case FILE:
        // FILE assets use the request path as asset path and the slug token as component version;
        // the path token is passed along as well.
        result =  content().putFile(
            state.get("namespace"),
            state.get("repoId"),
            state.get("slug"),
            state.get("path"),
            path(context),
            content
        );
        break;
      case REVISION:
        result = content().putRevision(
            state.get("namespace"),
            state.get("repoId"),
            state.get("revision"),
            path(context),
            content
        );
        break;
      default:
        // Every other kind is stored by path alone, with no component or kind.
        result =  content().put(
            path(context),
            content
        );
    }

    return result;
  }

  @Override
  protected String getUrl(final Context context) {
    // Drops one leading slash so the path is relative to the remote URL, e.g. /api/models/x
    // becomes api/models/x.
    return removePrefixingSlash(context.getRequest().getPath());
  }

  @Override
  protected CacheController getCacheController(
      @Nonnull final Context context)
  {
    // Kinds that HuggingFacePaths.isMetadata accepts follow the metadata cache settings; all other
    // kinds follow the content cache settings.
    if (HuggingFacePaths.isMetadata(context.getAttributes().require(AssetKind.class))) {
      return cacheControllerHolder.getMetadataCacheController();
    }
    return cacheControllerHolder.getContentCacheController();
  }

  @Nonnull
  private String path(@Nonnull final Context context) {
    return context.getRequest().getPath();
  }

  @Override
  protected Content createContent(final Context context, final HttpResponse response)
  {
    // Copies four remote headers into the content attributes under their own names, skipping any
    // the remote did not send; these attributes are what extractHeaders in the content facet can
    // pick up when the content is stored.
    final Content content = super.createContent(context, response);
    setContentAttribute(response, "X-Repo-Commit", content.getAttributes());
    setContentAttribute(response, "X-Linked-Etag", content.getAttributes());
    setContentAttribute(response, "X-Linked-Size", content.getAttributes());
    setContentAttribute(response, "Content-Disposition", content.getAttributes());

    return content;
  }

  @Override
  protected void mayThrowProxyServiceException(HttpResponse httpResponse) {
    StatusLine status = httpResponse.getStatusLine();
    Header errorCodeHeader = httpResponse.getFirstHeader(X_ERROR_CODE_HEADER);
    // Only a 401 whose X-Error-Code header is exactly GatedRepo qualifies; a 401 without the
    // header, or with another code, goes to the default check.
    boolean unauthorizedDueToGatedModel = status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED &&
            errorCodeHeader != null && GATED_REPO_ERROR_CODE.equals(errorCodeHeader.getValue());

    if (unauthorizedDueToGatedModel) {
      // A multimap keeps repeated header names, so every remote header value is handed to the
      // exception.
      ListMultimap<String, String> headers = ArrayListMultimap.create();
      for (Header header : httpResponse.getAllHeaders()) {
        headers.put(header.getName(), header.getValue());
      }
      throw new BypassHttpErrorException(status.getStatusCode(), status.getReasonPhrase(), headers);
    }
    super.mayThrowProxyServiceException(httpResponse);
  }

  private static void setContentAttribute(final HttpResponse response, final String headerName, final AttributesMap attributes) {
    Optional.ofNullable(response.getFirstHeader(headerName))
        .map(NameValuePair::getValue)
        .ifPresent(value -> attributes.set(headerName, value));
  }

  private HuggingFaceContentFacet content() {
    // Looked up from the repository on each call rather than kept in a field.
    return getRepository().facet(HuggingFaceContentFacet.class);
  }

  private String removePrefixingSlash(String url) {
    if (url != null && url.startsWith("/")) {
      return url.replaceFirst("/", "");
    }
    return url;
  }

  @Override
  protected Repository getRepository() {
    return super.getRepository();
  }

  protected HttpRequestBase createRequestWithParameters(final Context context, final Parameters parameters) {
    // Each incoming query parameter becomes a name-value pair, in iteration order.
    List<NameValuePair> listParameters = StreamSupport.stream(parameters.spliterator(), false)
        .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
    String path = context.getRequest().getPath().substring(1);
    URI remoteUrl = context.getRepository().facet(ProxyFacet.class).getRemoteUrl();
    URI nextUri = remoteUrl.resolve(path);

    URI requestUri;
    try {
      requestUri = new URIBuilder(nextUri).addParameters(listParameters).build();
    }
    catch (URISyntaxException e) {
      // A malformed URI is logged and null returned, which makes execute use the original request.
      log.error("Failed to build URI", e);
      return null;
    }

    return createHttpRequest(context.getRequest().getAction(), requestUri);
  }

  private HttpRequestBase createHttpRequest(String method, URI requestUri) {
     // Only GET, DELETE, PUT and POST are rebuilt; any other method, HEAD included, yields null
     // and the original request is kept.
     return switch (method) {
      case "GET" -> new HttpGet(requestUri);
      case "DELETE" -> new HttpDelete(requestUri);
      case "PUT" -> new HttpPut(requestUri);
      case "POST" -> new HttpPost(requestUri);
      default -> null;
    };
  }

}
