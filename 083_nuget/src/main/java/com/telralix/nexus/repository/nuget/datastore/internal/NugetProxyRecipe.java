/*
 * Builds NuGet proxy repositories. apply reads the protocol version from the nugetProxy
 * attributes, attaches the full set of facets whichever version is chosen, and configures the view
 * with either the V3 router or the V2 router. On both routers, the requests whose content is
 * cached go through addProxyRoute. That route tags the request with its AssetKind before the
 * deprecated-request, last-downloaded and proxy handlers, and NugetProxyFacet reads that tag to
 * pick storage, cache rules and remote address. Search and the V2 feed queries take their own
 * handler chains. Unmatched paths get 404.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2LocalGalleryFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ProxyFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2ProxyQueryHandler;
import com.telralix.nexus.repository.nuget.internal.NugetProxyHandler;
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers;
import com.telralix.nexus.repository.nuget.internal.NugetV2AnonymousMetadataHandler;
import com.telralix.nexus.repository.nuget.internal.v2.NugetV2ProcessDeprecatedRequestHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetHostedIndexServiceHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetProxySearchHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants;
import com.telralix.nexus.repository.nuget.internal.v3.NugetServicesHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyPackageContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyServiceIndexFacetImpl;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SearchFacet;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;

import jakarta.inject.Provider;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.CONTENT_NXRM_PATH;

/**
 * Recipe for NuGet proxy repositories, of the protocol version their remote speaks (nugetProxy.nugetVersion, V3
 * unless set). A V3 proxy serves its service index, the package versions, packages, registrations and search of
 * its remote under its own addresses. A V2 proxy serves the OData feed from its gallery, filled from the remote's
 * answers to the same queries, and the packages of the remote's entries.
 */
@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(NugetProxyRecipe.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetProxyRecipe
    extends NugetRecipeSupport
{
  /**
   * Name under which this recipe is registered and looked up.
   */
  public static final String NAME = "nuget-proxy";

  /**
   * HTTP client used for all remote calls, including the dispatcher's fetches of addresses the
   * remote gave.
   */
  private final Provider<HttpClientFacet> httpClientFacet;

  private final Provider<NugetProxyFacet> proxyFacet;

  private final Provider<NugetV2ProxyFacet> v2ProxyFacet;

  /**
   * Fetches content at addresses taken from remote answers, relative ones resolved against the
   * remote URL.
   */
  private final Provider<NugetProxyDispatcherFacet> dispatcherFacet;

  /**
   * Gallery that answers V2 feeds locally once the remote's answers have been stored in it.
   */
  private final Provider<NugetV2LocalGalleryFacet> v2LocalGalleryFacet;

  private final Provider<NugetV3ProxyServiceIndexFacetImpl> serviceIndexFacet;

  private final Provider<NugetV3ProxyPackageContentFacet> packageContentFacet;

  private final Provider<NugetV3SearchFacet> v3SearchFacet;

  /**
   * Handler that ends every route built by addProxyRoute.
   */
  private final NugetProxyHandler proxyHandler;

  private final NugetServicesHandler servicesHandler;

  private final NugetHostedIndexServiceHandler indexServiceHandler;

  private final NugetProxySearchHandler searchHandler;

  private final NugetV2AnonymousMetadataHandler anonymousMetadataHandler;

  private final NugetV2ProcessDeprecatedRequestHandler processDeprecatedRequestHandler;

  private final NugetV2ProxyQueryHandler proxyQueryHandler;

  private final NugetV2FeedHandler v2FeedHandler;

  @Autowired
  public NugetProxyRecipe(
      @Qualifier("proxy") final Type type,
      @Qualifier("nuget") final Format format,
      final Provider<HttpClientFacet> httpClientFacet,
      final Provider<NugetProxyFacet> proxyFacet,
      final Provider<NugetV2ProxyFacet> v2ProxyFacet,
      final Provider<NugetProxyDispatcherFacet> dispatcherFacet,
      final Provider<NugetV2LocalGalleryFacet> v2LocalGalleryFacet,
      final Provider<NugetV3ProxyServiceIndexFacetImpl> serviceIndexFacet,
      final Provider<NugetV3ProxyPackageContentFacet> packageContentFacet,
      final Provider<NugetV3SearchFacet> v3SearchFacet,
      final NugetProxyHandler proxyHandler,
      final NugetServicesHandler servicesHandler,
      final NugetHostedIndexServiceHandler indexServiceHandler,
      final NugetProxySearchHandler searchHandler,
      final NugetV2AnonymousMetadataHandler anonymousMetadataHandler,
      final NugetV2ProcessDeprecatedRequestHandler processDeprecatedRequestHandler,
      final NugetV2ProxyQueryHandler proxyQueryHandler,
      final NugetV2FeedHandler v2FeedHandler)
  {
    // Every collaborator is required: checkNotNull makes construction fail at once on a null.
    super(type, format);
    this.httpClientFacet = checkNotNull(httpClientFacet);
    this.proxyFacet = checkNotNull(proxyFacet);
    this.v2ProxyFacet = checkNotNull(v2ProxyFacet);
    this.dispatcherFacet = checkNotNull(dispatcherFacet);
    this.v2LocalGalleryFacet = checkNotNull(v2LocalGalleryFacet);
    this.serviceIndexFacet = checkNotNull(serviceIndexFacet);
    this.packageContentFacet = checkNotNull(packageContentFacet);
    this.v3SearchFacet = checkNotNull(v3SearchFacet);
    this.proxyHandler = checkNotNull(proxyHandler);
    this.servicesHandler = checkNotNull(servicesHandler);
    this.indexServiceHandler = checkNotNull(indexServiceHandler);
    this.searchHandler = checkNotNull(searchHandler);
    this.anonymousMetadataHandler = checkNotNull(anonymousMetadataHandler);
    this.processDeprecatedRequestHandler = checkNotNull(processDeprecatedRequestHandler);
    this.proxyQueryHandler = checkNotNull(proxyQueryHandler);
    this.v2FeedHandler = checkNotNull(v2FeedHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // Falls back to "V3" when the attribute is absent. Enum valueOf is exact and case-sensitive,
    // so a value such as "v2" or an unknown name throws and apply fails.
    NugetVersion version = NugetVersion.valueOf(repository.getConfiguration().attributes("nugetProxy")
        .get("nugetVersion", String.class, NugetVersion.V3.name()));
    // V2 and V3 facets are attached whichever version is configured; only the routes differ.
    repository.attach(securityFacet.get());
    repository.attach(httpClientFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(componentMaintenance.get());
    repository.attach(searchFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(proxyFacet.get());
    repository.attach(v2ProxyFacet.get());
    repository.attach(dispatcherFacet.get());
    repository.attach(v2LocalGalleryFacet.get());
    repository.attach(serviceIndexFacet.get());
    repository.attach(packageContentFacet.get());
    repository.attach(v3SearchFacet.get());
    // Only the router chosen by version is built, on a single view facet.
    repository.attach(version == NugetVersion.V2 ? configureV2(viewFacet.get()) : configure(viewFacet.get()));
  }

  /**
   * The V3 routes: the service index, package versions and packages, registrations (index, leaf, page) and search.
   */
  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder();
    // The service index route has no proxy handler: the index service handler answers it after the
    // SERVICE_INDEX tag is set.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), "GET", "HEAD"))
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
        .handler(indexServiceHandler)
        .create());
    addProxyRoute(router, NugetRouteConstants.getVersionsMatcher(CONTENT_NXRM_PATH), AssetKind.PACKAGE_VERSIONS);
    // CONTENT requests are tagged so NugetProxyFacet fetches the package from the address the
    // remote's registration gives, not from the request path.
    addProxyRoute(router, NugetRouteConstants.getContentMatcher(CONTENT_NXRM_PATH), AssetKind.CONTENT);
    addProxyRoute(router, NugetMetadataMatcher.indexMatcher(), AssetKind.REGISTRATION_INDEX);
    addProxyRoute(router, NugetMetadataMatcher.leafMatcher(), AssetKind.REGISTRATION_LEAF);
    // Added after the index and leaf routes, so those paths keep their own kinds. Any other
    // non-empty rest under the registration path, slashes included, becomes a registration page.
    addProxyRoute(router, new TokenMatcher(NugetRouteConstants.REGISTRATION_NXRM_PATH + "{page:.+}"),
        AssetKind.REGISTRATION_PAGE);
    // GET only, with the services handler ahead of search. This route skips the
    // deprecated-request, last-downloaded and proxy handlers.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(new TokenMatcher(NugetRouteConstants.SEARCH_ROUTE_TOKEN_PATTERN), "GET"))
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SEARCH))
        .handler(servicesHandler)
        .handler(searchHandler)
        .create());
    // Any request that no route above matches gets 404.
    router.defaultHandlers(HttpHandlers.notFound());
    facet.configure(router.create());
    return facet;
  }

  /**
   * The V2 routes: the service document and metadata, the feeds (answered by the gallery once the remote's answer
   * is in it) and the packages.
   */
  private Facet configureV2(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder();
    // The service document and metadata are answered anonymously, with neither the standard
    // handlers nor a method restriction.
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(new LiteralMatcher("/"), new LiteralMatcher("/$metadata")))
        .handler(anonymousMetadataHandler)
        .create());
    // The remote is queried and its answer stored before v2FeedHandler builds the feed. Reordering
    // these handlers would serve the feed before it is filled. The matcher covers forms such as
    // "/Search()/$count" and "/FindPackagesById".
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(LogicMatchers.or(
            new TokenMatcher("/{operation:[^/()]+}{parens:\\Q()\\E|}/$count"),
            new TokenMatcher("/{operation:[^/()]+}{parens:\\Q()\\E|}"),
            new TokenMatcher("/Packages(Id='{id}',Version='{version}')"),
            new TokenMatcher("/package-versions/{id}")), "GET", "HEAD"))
        .handler(evaluateDeprecatedRequestHandler)
        .handler(processDeprecatedRequestHandler)
        .handler(proxyQueryHandler)
        .handler(v2FeedHandler)
        .create());
    // PACKAGE is the kind NugetProxyFacet hands to NugetV2ProxyFacet for cache lookup, store,
    // fetch and URL.
    addProxyRoute(router, new TokenMatcher("/{id}/{version}"), AssetKind.PACKAGE);
    router.defaultHandlers(HttpHandlers.notFound());
    facet.configure(router.create());
    return facet;
  }

  /**
   * Shared chain for cached content. The AssetKind tag must come before the proxy handler because
   * NugetProxyFacet requires it and fails when it is missing.
   */
  private void addProxyRoute(final Router.Builder router, final Matcher matcher, final AssetKind assetKind) {
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(matcher, "GET", "HEAD"))
        .handler(NugetSimpleHandlers.assetKindHandler(assetKind))
        .handler(processDeprecatedRequestHandler)
        .handler(lastDownloadedHandler)
        .handler(proxyHandler)
        .create());
  }
}
