/*
 * Fills in the Composer side of the generic proxy flow. The support class asks this facet for
 * cached content, the remote URL, fetched content and how to store it. This facet answers each by
 * the AssetKind and path tokens that the recipe's route put in the request context, and it stores
 * through the repository's ComposerContentFacet. Fetching an archive takes two steps: the package
 * metadata is taken from storage, or fetched and stored first, and then the archive comes from the
 * dist URL that metadata gives for the requested version.
 */
package com.telralix.nexus.repository.composer.internal.facets;

import com.telralix.nexus.repository.composer.internal.AssetKind;
import com.telralix.nexus.repository.composer.internal.ComposerJsonUtils;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Composer proxy: the remote's packages.json is answered with one pointing clients at this repository's
 * package metadata; package metadata is kept as the remote serves it and answered with every dist URL
 * rewritten to this repository; an archive is fetched from the dist URL the remote's metadata names.
 */
@Component
@Scope("prototype")
public class ComposerProxyFacet
    extends ContentProxyFacetSupport
{
  /**
   * Formatted with vendor and package, e.g. acme and util give /p2/acme/util.json, the stored path
   * of that package's metadata.
   */
  private static final String MANIFEST_PATH = "/p2/%s/%s.json";

  private final ComposerJsonUtils composerJsonUtils;

  @Inject
  public ComposerProxyFacet(final ComposerJsonUtils composerJsonUtils) {
    this.composerJsonUtils = composerJsonUtils;
  }

  @Nullable
  @Override
  public Content get(final Context context) throws IOException {
    Content content = super.get(context);
    // Not-found and any kind other than package metadata go back unchanged.
    if (content == null || assetKind(context) != AssetKind.MANIFEST) {
      return content;
    }
    Map<String, String> tokens = tokens(context);
    // Vendor and package come from the route's tokens, and the rewritten URLs point at this
    // repository's URL.
    return new Content(content, composerJsonUtils.replaceZipUrl(tokens.get("vendor"), tokens.get("package"),
        getRepository().getUrl(), content));
  }

  @Override
  protected CacheController getCacheController(final Context context) {
    // Each asset kind names its own cache type, so the index, metadata and archives can age
    // differently; require throws if no controller is registered for that type.
    return cacheControllerHolder.require(assetKind(context).getCacheType());
  }

  @Nullable
  @Override
  protected Content getCachedContent(final Context context) {
    // Looked up by the request path exactly as received; nothing stored yields null.
    return content().get(context.getRequest().getPath()).orElse(null);
  }

  @Override
  protected Content store(final Context context, final Content content) throws IOException {
    String path = context.getRequest().getPath();
    FluentAsset asset;
    switch (assetKind(context)) {
      case PACKAGES:
        // The remote index is closed unread and replaced by one generated from this repository's
        // URL before storing.
        content.close();
        asset = content().putManifest(path, composerJsonUtils.generatePackagesJson(getRepository().getUrl()));
        break;
      case MANIFEST:
        asset = content().putManifest(path, content);
        break;
      default:
        asset = content().put(path, tokens(context), content);
    }
    // The stored asset is marked as cached from the fetched content, and the stored copy, not the
    // fetched stream, is returned.
    return asset.markAsCached(content).download();
  }

  @Override
  protected String getUrl(final Context context) {
    // Drops the leading slash, e.g. /p2/acme/util.json becomes p2/acme/util.json.
    return context.getRequest().getPath().substring(1);
  }

  /**
   * An archive comes from the dist URL of its version in the package's metadata (fetched first when this
   * repository lacks it); a version the metadata does not list is not found.
   */
  @Nullable
  @Override
  protected Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    // The index and metadata are fetched at their own path by the support class.
    if (assetKind(context) != AssetKind.ZIP) {
      return super.fetch(context, stale);
    }
    Map<String, String> tokens = tokens(context);
    String manifestPath = String.format(MANIFEST_PATH, tokens.get("vendor"), tokens.get("package"));
    // A stored metadata file is used as it is, without asking the remote again.
    Content manifest = content().get(manifestPath).orElse(null);
    if (manifest == null) {
      // Fetched at the slash-less form of the metadata path with no stale copy; if the remote
      // gives nothing, the archive is reported not found as well.
      Content remote = fetch(manifestPath.substring(1), context, null);
      if (remote == null) {
        return null;
      }
      // Stored and marked cached before use, so later archives of the same package need no further
      // metadata fetch.
      manifest = content().putManifest(manifestPath, remote).markAsCached(remote).download();
    }
    String zipUrl;
    try {
      zipUrl = composerJsonUtils.getZipUrlFromPackage(tokens.get("vendor"), tokens.get("package"),
          tokens.get("version"), manifest);
    }
    catch (IOException e) {
      // Logged only at debug; the caller just gets null.
      log.debug("No archive of {} in {}: {}", context.getRequest().getPath(), manifestPath, e.getMessage());
      return null;
    }
    // The dist URL is passed as the fetch URL, and the stale copy, if any, is handed on.
    return fetch(zipUrl, context, stale);
  }

  private ComposerContentFacet content() {
    return facet(ComposerContentFacet.class);
  }

  private static AssetKind assetKind(final Context context) {
    // Set by the recipe's route; require throws if it is missing.
    return context.getAttributes().require(AssetKind.class);
  }

  private static Map<String, String> tokens(final Context context) {
    // The tokens the route's TokenMatcher matched in the request path.
    return context.getAttributes().require(TokenMatcher.State.class).getTokens();
  }
}
