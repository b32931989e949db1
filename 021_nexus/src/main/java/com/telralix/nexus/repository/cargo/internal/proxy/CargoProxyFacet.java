/*
 * Proxies a remote Cargo registry: content is fetched and stored through CargoContentFacet, and
 * the registry config is served rewritten so clients are pointed at this repository instead of the
 * remote. Crate downloads use the 'dl' entry of the remote config.json, which is fetched once and
 * kept in configCache under the remote URL string. buildFetchHttpRequest fills that cache before
 * getDownloadURI reads it. A configuration update clears the cache, and a failed or empty fetch
 * leaves it empty, so the next crate request tries again.
 */
package com.telralix.nexus.repository.cargo.internal.proxy;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.cargo.internal.AssetKind;
import com.telralix.nexus.repository.cargo.internal.CargoIndexHelper;
import com.telralix.nexus.repository.cargo.internal.JsonPayloadFactory;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;
import com.telralix.nexus.repository.cargo.internal.services.CargoAuthChecker;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.methods.HttpRequestBase;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CargoProxyFacet
    extends ContentProxyFacetSupport
    implements EventAware
{
  private final JsonPayloadFactory payloadFactory;

  /**
   * Parsed remote config.json keyed by remote URL string; a concurrent map, since separate
   * requests may read and fill it at the same time.
   */
  private final Map<String, NestedAttributesMap> configCache = new ConcurrentHashMap<>();

  private final CargoAuthChecker cargoAuthChecker;

  @Inject
  public CargoProxyFacet(
      JsonPayloadFactory payloadFactory,
      CargoAuthChecker cargoAuthChecker)
  {
    this.payloadFactory = Preconditions.checkNotNull(payloadFactory);
    this.cargoAuthChecker = Preconditions.checkNotNull(cargoAuthChecker);
  }

  /**
   * Only a config result is replaced, with one built for this repository's URL; other kinds pass
   * through unchanged and a null result stays null.
   */
  @Nullable
  @Override
  protected Content doGet(Context context, @Nullable Content staleContent) throws IOException {
    AssetKind assetKind = getAssetKind(context);

    Content content = super.doGet(context, staleContent);

    if (content != null && assetKind.equals(AssetKind.CONFIG)) {
      return rewriteConfig(context, content);
    }

    return content;
  }

  /**
   * Answers from storage by request path without a remote call; a stored config is rewritten as in
   * doGet, and a missing asset gives null.
   */
  @Override
  protected Content getCachedContent(final Context context) throws IOException {
    AssetKind assetKind = getAssetKind(context);
    Optional<Content> content = content().get(path(context));
    if (content.isPresent() && assetKind == AssetKind.CONFIG) {
      return rewriteConfig(context, content.get());
    }
    return content.orElse(null);
  }

  /**
   * The stored config body is not read; a new payload is generated from this repository's URL,
   * using the auth-required variant when the checker says the request needs authentication.
   */
  protected Content rewriteConfig(Context context, Content configContent) throws IOException {
    String repoUrl = context.getRepository().getUrl();
    boolean requireAuthentication = cargoAuthChecker.isRequiredAuthentication(context);

    try (Payload payload = requireAuthentication
        ? payloadFactory.createConfigWithAuthRequired(repoUrl)
        : payloadFactory.createConfig(repoUrl)) {
      return new Content(configContent, payload);
    }
  }

  /**
   * Only crates are stored with name and version, taken from the route tokens and defaulting to
   * empty strings when absent; other kinds are stored by path alone.
   */
  @Override
  protected Content store(final Context context, final Content payload) throws IOException {
    AssetKind assetKind = getAssetKind(context);
    TokenMatcher.State tokenMatcherState = context.getAttributes().require(TokenMatcher.State.class);

    if (assetKind != AssetKind.CRATE) {
      return content().put(path(context), payload);
    }

    Map<String, String> tokens = tokenMatcherState.getTokens();
    String name = tokens.getOrDefault("name", "");
    String version = tokens.getOrDefault("version", "");

    return content().put(path(context), name, version, payload);
  }

  /**
   * Drops the leading slash so the request path resolves under the remote URL's own path instead
   * of replacing it.
   */
  @Override
  protected String getUrl(@Nonnull final Context context) {
    return removeSlashPrefix(context.getRequest().getPath());
  }

  private CargoContentFacet content() {
    return getRepository().facet(CargoContentFacet.class);
  }

  @Nonnull
  private String path(@Nonnull final Context context) {
    return context.getRequest().getPath();
  }

  @Override
  protected HttpRequestBase buildFetchHttpRequest(final URI uri, final Context context) {
    AssetKind assetKind = getAssetKind(context);

    log.debug("buildFetchHttpRequest called for URI: {} with assetKind: {}", uri, assetKind);

    // Only process crate files (either CRATE kind or MANIFEST kind that ends with .crate)
    boolean isCrateFile = assetKind.equals(AssetKind.CRATE)
        || (assetKind.equals(AssetKind.MANIFEST)
            && uri.getPath().endsWith(".crate"));

    // The cache is filled on the first crate fetch; if it stays empty or has no 'dl', the request
    // falls back to the original URI below.
    if (isCrateFile) {
      log.debug("Processing crate file, checking config cache");

      // Check if config is cached, and if not, refresh it
      if (!configCache.containsKey(getRemoteUrl().toString())) {
        log.debug("Config cache empty, refreshing");
        refreshConfigCache();
      }

      // Try to build the download URI
      Optional<URI> downloadURI = getDownloadURI(uri);
      if (downloadURI.isPresent()) {
        log.debug("Download URI present: {}, using custom URI", downloadURI.get());
        return super.buildFetchHttpRequest(downloadURI.get(), context);
      }
      log.debug("Download URI not present, using original URI");
    }
    else {
      log.debug("Not a crate file (assetKind: {}), using default behavior", assetKind);
    }

    return super.buildFetchHttpRequest(uri, context);
  }

  /**
   * Chooses the cache controller from the asset kind's cache type, so each kind uses its own
   * controller.
   */
  @Nonnull
  protected CacheController getCacheController(@Nonnull final Context context) {
    AssetKind assetKind = getAssetKind(context);
    return cacheControllerHolder.require(assetKind.getCacheType());
  }

  /**
   * Clearing after the superclass applies the new configuration forces config.json to be read
   * again, so a changed remote or 'dl' entry takes effect on the next crate fetch.
   */
  @Override
  protected void doUpdate(final Configuration configuration) throws Exception {
    super.doUpdate(configuration);
    log.debug("Configuration changed, clearing config cache");
    configCache.clear();
  }

  private AssetKind getAssetKind(final Context context) {
    return context.getAttributes().require(AssetKind.class);
  }

  /**
   * Resolves the request path against 'dl'; because the path is absolute, only the scheme and host
   * of 'dl' are kept. An encoding failure falls back to the raw path, while an unparseable 'dl'
   * also fails in that fallback and ends in the outer catch, returning empty.
   */
  private Optional<URI> getDownloadURI(final URI uri) {
    try {
      // If we don't have the config in cache, we can't build the download URI
      NestedAttributesMap config = configCache.get(getRemoteUrl().toString());
      if (config == null) {
        log.debug("Config not available in cache, cannot build download URI");
        return Optional.empty();
      }

      String download = (String) config.get("dl");
      if (download == null) {
        log.debug("Download URL (dl) not found in config");
        return Optional.empty();
      }

      // Extract path from URI
      String path = uri.getPath();

      try {
        String encodedPath = encodePathForRemote(path);

        if (getEncodingHelper() != null) {
          log.debug("Encoded path from '{}' to '{}' with preserveEncodedCharacters: {}",
              path,
              encodedPath,
              getEncodingHelper().shouldPreserveEncodedCharacters());
        }

        URI downloadUri = new URI(download).resolve(encodedPath);
        return Optional.of(downloadUri);
      }
      catch (UnsupportedEncodingException | URISyntaxException e) {
        log.debug("Error encoding URL path, using original: {}", path, e);
        URI downloadUri = new URI(download).resolve(path);
        return Optional.of(downloadUri);
      }
    }
    catch (URISyntaxException e) {
      log.debug("Error building target URI", e);
      return Optional.empty();
    }
  }

  /**
   * Resolves 'config.json' relative to the remote URL, parses it and caches it; a null payload or
   * an IOException leaves the entry missing, so later crate fetches retry.
   */
  private void refreshConfigCache() {
    try {
      log.debug("Reloading config from remote {}", getRemoteUrl());
      try (Payload configPayload = getPayload(getRepository(),
          getRemoteUrl().resolve(removeSlashPrefix("/config.json")))) {
        if (configPayload != null) {
          NestedAttributesMap config = CargoIndexHelper.readConfigResponse(configPayload);
          configCache.put(getRemoteUrl().toString(), config);
        }
      }
    }
    catch (IOException e) {
      log.warn("Failed to fetch config.json from remote", e);
    }
  }

  /**
   * Removes one leading slash only; null and strings without one are returned as given.
   */
  private String removeSlashPrefix(final String url) {
    return url != null && url.startsWith("/") ? url.substring(1) : url;
  }
}
