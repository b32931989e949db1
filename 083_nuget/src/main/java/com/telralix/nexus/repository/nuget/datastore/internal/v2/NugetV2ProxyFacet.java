/*
 * Serves NuGet V2 packages for a proxy repository, keyed by the id and version that
 * NugetHandlerUtils reads from the request context. getCachedContent and indicateVerified look up
 * the stored asset, while fetch asks the remote feed for the package entry, stores the entry's
 * metadata, and then hands the entry's location to the dispatcher facet for the download.
 * storePackage only works once a component with at least one asset already exists for the
 * coordinates, and it attaches the ingested blob to that asset.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.NugetProxyDispatcherFacet;
import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;
import com.telralix.nexus.repository.nuget.internal.NugetHandlerUtils;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * NuGet V2 Proxy Facet
 */
@Component
@Facet.Exposed
@Scope("prototype")
public class NugetV2ProxyFacet
    extends FacetSupport
{
  private final NugetFeedFetcher feedFetcher;

  @Autowired
  public NugetV2ProxyFacet(final NugetFeedFetcher feedFetcher) {
    // A missing fetcher fails here at construction rather than later inside fetch.
    this.feedFetcher = Preconditions.checkNotNull(feedFetcher);
  }

  @Nullable
  public Content getCachedContent(final Context context) {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    // An asset without a blob counts as not cached, so this returns null and the caller sees a
    // cache miss.
    return facet(NugetContentFacet.class)
        .findAsset(coords.getId(), coords.getVersion())
        .filter(it -> it.blob().isPresent())
        .map(it -> it.download())
        .orElse(null);
  }

  public Content store(final Context context, final Content content) {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    return storePackage(coords, content);
  }

  /**
   * Lets checked exceptions from the body propagate without a throws clause.
   */
  @SneakyThrows
  public Content storePackage(final NugetPackageCoords coordinates, final Content content) {
    Optional<FluentComponent> component = facet(NugetContentFacet.class).findComponent(coordinates.getId(), coordinates.getVersion());

    // Only the component's first asset is used. checkState throws IllegalStateException if either
    // the component or that asset is absent.
    FluentAsset fluentAsset = component.flatMap(it -> it.assets().stream().findFirst()).orElse(null);
    Preconditions.checkState(component.isPresent() && fluentAsset != null,
        "Component metadata does not exist yet");

    // The payload is hashed with the package hash algorithms while ingesting. The temp blob is
    // closed after the asset has been attached, marked cached and downloaded.
    try (TempBlob tempBlob = facet(ContentFacet.class).blobs().ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      return fluentAsset.attach(tempBlob).markAsCached(content).download();
    }
  }

  public void indicateVerified(final Context context, final Content content, final CacheInfo cacheInfo)
      throws IOException
  {
    Preconditions.checkNotNull(cacheInfo);
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    Optional<FluentAsset> asset = facet(NugetContentFacet.class).findAsset(coords.getId(), coords.getVersion());
    // An unknown asset is only logged at debug level, so verifying a package that was never stored
    // does not fail the request.
    if (!asset.isPresent()) {
      log.debug("Attempting to set cache info for non-existent nuget asset: {} on repository: {}", coords,
          getRepository().getName());
      return;
    }
    FluentAsset fluentAsset = asset.get();
    log.debug("Updating cacheInfo for asset: {} on repository: {} to {}", fluentAsset.path(),
        getRepository().getName(), cacheInfo);
    fluentAsset.markAsCached(cacheInfo);
  }

  @Nullable
  public String getUrl(final Context context) {
    // Drops the leading slash of the request path, so "/Packages" becomes "Packages". This assumes
    // the path is not empty.
    return context.getRequest().getPath().substring(1);
  }

  /**
   * Fetches the package entry from the remote feed, stores its metadata and then fetches the package content from
   * the location given in the entry. Returns {@code null} if the remote has no entry for the package.
   */
  public Content fetch(final Context context, final Content stale) throws IOException {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);
    // build the query for the package entry
    String pathSuffix = NugetV2ODataUtils.buildPackagesRemoteQuery(coords.getId(), coords.getVersion());
    // resolve it against the remote URL
    URI fullPath = facet(ProxyFacet.class).getRemoteUrl().resolve(pathSuffix);

    // A StringBuilder acts as a mutable holder because the lambda may only capture effectively
    // final locals. Only the first entry's LOCATION is kept, while every entry's metadata is
    // stored.
    StringBuilder entryUrl = new StringBuilder();
    feedFetcher.cachePackageFeed(getRepository(), fullPath, false, data -> {
      if (entryUrl.length() == 0) {
        entryUrl.append(data.get("LOCATION"));
      }
      facet(NugetContentFacet.class).putV2Metadata(Collections.singletonList(data));
    });

    // Nothing was appended, so the feed returned no entry for these coordinates.
    if (entryUrl.length() == 0) {
      log.debug("Proxy repo {} found no package entry for {} {} at remote", getRepository().getName(), coords.getId(),
          coords.getVersion());
      return null;
    }

    // The download URL comes from the feed entry rather than from the request path.
    return facet(NugetProxyDispatcherFacet.class).fetch(entryUrl.toString(), context, stale);
  }
}
