package com.telralix.nexus.repository.nuget.datastore.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ProxyFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyPackageContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.nuget.v3.AssetKind.CONTENT;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.PACKAGE;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_INDEX;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_LEAF;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.REGISTRATION_PAGE;
import static com.telralix.nexus.repository.nuget.v3.AssetKind.SERVICE_INDEX;

/**
 * The proxy facet of NuGet proxy repositories, by the kind of asset asked for. A V2 package goes through the V2
 * proxy facet (its entry is read from the remote feed, then the package from the entry's location). V3 assets are
 * cached as the remote answers them: the service index from the remote address configured, the registrations and
 * the package versions from the remote service that the proxy's service index maps their path to, at their path;
 * a package from the address the remote's registration gives, as the package of its id and version. Registrations
 * are answered with the remote's service addresses turned into this repository's, unless the original is asked
 * for (RETURNS_ORIGINAL_CONTENT).
 */
@Component
@Scope("prototype")
public class NugetProxyFacet
    extends ContentProxyFacetSupport
{
  private static final Set<AssetKind> REWRITTEN = EnumSet.of(REGISTRATION_INDEX, REGISTRATION_PAGE, REGISTRATION_LEAF);

  @Nullable
  @Override
  public Content get(final Context context) throws IOException {
    Content content = super.get(context);
    if (content == null || !REWRITTEN.contains(kind(context))
        || context.getAttributes().contains(NugetServiceConstants.RETURNS_ORIGINAL_CONTENT)) {
      return content;
    }
    return rewrite(content, serviceIndex(context));
  }

  @Nullable
  @Override
  protected Content getCachedContent(final Context context) throws IOException {
    AssetKind kind = kind(context);
    if (kind == PACKAGE) {
      return facet(NugetV2ProxyFacet.class).getCachedContent(context);
    }
    NugetContentFacet content = facet(NugetContentFacet.class);
    Optional<FluentAsset> asset = kind == CONTENT
        ? content.findAsset(NugetContentMatcher.getContentPackageId(context), NugetContentMatcher.getContentVersion(context))
        : content.findAsset(context.getRequest().getPath());
    return asset.filter(it -> it.blob().isPresent()).flatMap(content::download).orElse(null);
  }

  @Override
  protected Content store(final Context context, final Content content) throws IOException {
    AssetKind kind = kind(context);
    if (kind == PACKAGE) {
      return facet(NugetV2ProxyFacet.class).store(context, content);
    }
    NugetContentFacet nuget = facet(NugetContentFacet.class);
    FluentAsset asset = kind == CONTENT
        ? nuget.putPackage(NugetContentMatcher.getContentPackageId(context), NugetContentMatcher.getContentVersion(context),
            content)
        : nuget.putMetadata(context.getRequest().getPath(), content);
    return asset.download();
  }

  @Nullable
  @Override
  protected Content fetch(final Context context, @Nullable final Content stale) throws IOException {
    switch (kind(context)) {
      case PACKAGE:
        return facet(NugetV2ProxyFacet.class).fetch(context, stale);
      case CONTENT:
        Optional<String> location = facet(NugetV3ProxyPackageContentFacet.class).lookForPackageContentUrlInMetadataFiles(
            NugetContentMatcher.getContentPackageId(context), NugetContentMatcher.getContentVersion(context));
        return location.isPresent() ? fetch(location.get(), context, stale) : null;
      default:
        return fetch(getUrl(context), context, stale);
    }
  }

  /**
   * The remote address of the asset: a V2 package's feed path, the service index's address configured, else the
   * address of the remote service the path falls under.
   */
  @Override
  protected String getUrl(final Context context) {
    AssetKind kind = kind(context);
    if (kind == PACKAGE) {
      return facet(NugetV2ProxyFacet.class).getUrl(context);
    }
    if (kind == SERVICE_INDEX) {
      return getRepository().getConfiguration().attributes("proxy").get("remoteUrl", String.class);
    }
    try {
      serviceIndex(context);
      return NugetV3ProxyUtil.buildRemoteUri(context).toString();
    }
    catch (IOException | URISyntaxException e) {
      throw new IllegalArgumentException("No remote service for " + context.getRequest().getPath(), e);
    }
  }

  @Override
  protected CacheController getCacheController(final Context context) {
    AssetKind kind = kind(context);
    return kind == PACKAGE || kind == CONTENT ? cacheControllerHolder.getContentCacheController()
        : cacheControllerHolder.getMetadataCacheController();
  }

  private static AssetKind kind(final Context context) {
    return context.getAttributes().require(AssetKind.class);
  }

  /**
   * The proxy's service index, kept in the request's attributes.
   */
  private ServiceIndex serviceIndex(final Context context) throws IOException {
    ServiceIndex serviceIndex = context.getAttributes().get(ServiceIndex.class);
    if (serviceIndex == null) {
      serviceIndex = facet(NugetV3ServiceIndexFacet.class).getServiceIndex();
      context.getAttributes().set(ServiceIndex.class, serviceIndex);
    }
    return serviceIndex;
  }

  /**
   * The content with each remote service address (the longest first) replaced by the address of the service here.
   */
  private static Content rewrite(final Content content, final ServiceIndex serviceIndex) throws IOException {
    String json;
    try (InputStream in = content.openInputStream()) {
      json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    for (ServiceResource resource : serviceIndex.getResources().stream()
        .filter(resource -> resource.getRemoteUrl() != null)
        .sorted(Comparator.comparingInt((ServiceResource resource) -> resource.getRemoteUrl().length()).reversed())
        .toList()) {
      json = json.replace(StringUtils.removeEnd(resource.getRemoteUrl(), "/"), StringUtils.removeEnd(resource.getId(), "/"));
    }
    return new Content(new StringPayload(json, content.getContentType()));
  }
}
