/*
 * Defines the NuGet hosted repository recipe. apply attaches the content, maintenance, search,
 * security, V3, registration, format, service-index, browse, view and V2 gallery facets to a
 * repository, and configure builds the request router installed on the view facet. That router is
 * assembled in a fixed order: V3 routes, a catch-all PUT push route, V2 OData feed routes, then
 * GET and DELETE package routes, ending in a not-found default. Facet providers and handlers
 * arrive through Spring setter injection, so each field is null until its setter has run and apply
 * must only be called afterwards.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.datastore.ContentNugetV3HostedFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2FeedHandler;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetV2LocalGalleryFacet;
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers;
import com.telralix.nexus.repository.nuget.internal.NugetV2AnonymousMetadataHandler;
import com.telralix.nexus.repository.nuget.internal.v2.NugetV2ProcessDeprecatedRequestHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetHostedIndexServiceHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetPackageContentHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetPackageManifestHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetPackageVersionsHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetPageLeafCatalogEntryHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRegistrationIndexHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRegistrationLeafHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedSearchHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedServiceIndexFacetImpl;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SearchFacet;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsFacet;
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
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(NugetHostedRecipe.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetHostedRecipe
    extends NugetRecipeSupport
{
  /**
   * Recipe name, also used as this bean's Spring qualifier so the hosted recipe can be selected by
   * it.
   */
  public static final String NAME = "nuget-hosted";

  /**
   * Providers are held rather than facets, so apply obtains the facets it attaches by calling get
   * on each provider every time a repository is set up.
   */
  private Provider<NugetRegistrationsFacet> registrationsFacet;

  private Provider<NugetV3FormatFacet> formatFacet;

  private Provider<NugetV3HostedServiceIndexFacetImpl> serviceIndexFacet;

  private Provider<ContentNugetV3HostedFacet> v3HostedFacet;

  private Provider<NugetV3SearchFacet> v3SearchFacetProvider;

  private Provider<NugetV2LocalGalleryFacet> v2LocalGalleryFacet;

  /**
   * Route handlers shared by every router this recipe builds; configure places these same
   * references into the routes.
   */
  private NugetHostedIndexServiceHandler hostedIndexServiceHandler;

  private NugetPackageVersionsHandler packageVersionsHandler;

  private NugetPackageContentHandler packageContentHandler;

  private NugetPackageManifestHandler packageManifestHandler;

  private NugetRegistrationIndexHandler metadataHandler;

  private NugetRegistrationLeafHandler registrationLeafHandler;

  private NugetPageLeafCatalogEntryHandler pageLeafCatalogHandler;

  private NugetV3HostedSearchHandler searchHandler;

  private NugetGetPackageHandler getItemHandler;

  private NugetDeletePackageHandler deleteItemHandler;

  private NugetPushHandler pushHandler;

  private NugetV2FeedHandler v2FeedHandler;

  private NugetV2ProcessDeprecatedRequestHandler processDeprecatedRequestHandler;

  private NugetV2AnonymousMetadataHandler anonymousMetadataHandler;

  /**
   * The qualifiers select the hosted repository type and the NuGet format beans, which are passed
   * to the support superclass.
   */
  @Autowired
  public NugetHostedRecipe(@Qualifier("hosted") final Type type, @Qualifier("nuget") final Format format)
  {
    super(type, format);
  }

  /**
   * Attaches facets in a fixed sequence; the view facet is configured with its full router before
   * it is attached, so routing is complete when the repository receives it.
   */
  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(contentFacet.get());
    repository.attach(componentMaintenance.get());
    repository.attach(searchFacet.get());
    repository.attach(securityFacet.get());
    repository.attach(v3HostedFacet.get());
    repository.attach(registrationsFacet.get());
    repository.attach(v3SearchFacetProvider.get());
    repository.attach(formatFacet.get());
    repository.attach(serviceIndexFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(v2LocalGalleryFacet.get());
  }

  /**
   * Routes are registered in the order below, and earlier routes take precedence when more than
   * one matcher fits a request, so moving a block changes which handler a path reaches.
   */
  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    Router.Builder router = new Router.Builder();
    addV3HostedRoutes(router);
    // Matches any path whose method is PUT, so a PUT that no earlier V3 route claimed goes through
    // the timing, security, exception and contributor handlers to the push handler.
    router.route(new Route.Builder()
        .matcher(new ActionMatcher("PUT"))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(pushHandler)
        .create());

    // V2 feed routes follow the push route, so they only see requests that are not PUT.
    addV2FeedHostedRoutes(router);
    // Package routes come after the V2 routes, so a path such as /package-versions/foo, which
    // could also fit /{id}/{version}, is taken by the V2 feed route first.
    addPackageRoutes(router);
    // Requests that match no route get a not-found response.
    router.defaultHandlers(HttpHandlers.notFound());
    facet.configure(router.create());
    return facet;
  }

  /**
   * Registers three OData routes. The root and /$metadata go straight to the anonymous metadata
   * handler with no timing or security handlers. The operation route accepts one path segment free
   * of slashes and parentheses, optionally followed by an empty pair of parentheses and optionally
   * by /$count, so /Search(), /Packages and /FindPackagesById()/$count match while
   * /Packages(Id='a',Version='1') does not and falls to the third route. In both operation routes
   * a missing analytics handler is replaced by a pass-through that only calls proceed, keeping the
   * chain intact.
   */
  protected void addV2FeedHostedRoutes(final Router.Builder router) {
    // Standard OData configuration for /
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(
            new LiteralMatcher("/"),
            new LiteralMatcher("/$metadata")))
        .handler(anonymousMetadataHandler)
        .create());

    // OData configuration for /:operation(optional parentheses):suffix(optional)
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(
            new TokenMatcher("/{operation:[^/()]+}{parens:\\Q()\\E|}/$count"),
            new TokenMatcher("/{operation:[^/()]+}{parens:\\Q()\\E|}")))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler != null ? analyticsOdataRequestsAnalyticsHandler
            : (Handler) Context::proceed)
        .handler(processDeprecatedRequestHandler)
        .handler(v2FeedHandler)
        .create());

    // OData configuration for Packages(Id='id',Version='version') and package-versions/{id}
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(LogicMatchers.or(
            new TokenMatcher("/Packages(Id='{id}',Version='{version}')"),
            new TokenMatcher("/package-versions/{id}")))
        .handler(lastDownloadedHandler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(analyticsOdataRequestsAnalyticsHandler != null ? analyticsOdataRequestsAnalyticsHandler
            : (Handler) Context::proceed)
        .handler(processDeprecatedRequestHandler)
        .handler(v2FeedHandler)
        .create());
  }

  /**
   * GET on /{id}/{version} downloads a package; this route and the DELETE route share the same
   * prefix chain and differ only in method and final handler.
   */
  protected void addPackageRoutes(final Router.Builder router) {
    router.route(new Route.Builder()
        .matcher(withAllowedMethods(new TokenMatcher("/{id}/{version}"), "GET"))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(getItemHandler)
        .create());

    // DELETE on the same path goes to the delete handler; other methods on this path fall to the
    // not-found default unless an earlier route took them.
    router.route(new Route.Builder()
        .matcher(withAllowedMethods(new TokenMatcher("/{id}/{version}"), "DELETE"))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(deleteItemHandler)
        .create());
  }

  /**
   * Adds all required routes for the NuGet V3 hosted repository.
   */
  protected void addV3HostedRoutes(final Router.Builder router) {
    // Registration order here sets precedence among the V3 matchers, with the service index first.
    addServiceIndexRoute(router);
    addBaseAddressPackageVersionRoute(router);
    addBaseAddressPackageContentRoute(router);
    addBaseAddressPackageManifestRoute(router);
    addRegistrationsRoute(router);
    addSearchRoute(router);
  }

  /**
   * Adds the service index routes
   */
  protected void addServiceIndexRoute(final Router.Builder router) {
    // Handlers run in the order added, so the standard chain, last-downloaded tracking and the
    // SERVICE_INDEX asset-kind handler all run before the index handler; only GET and HEAD match.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SERVICE_INDEX))
        .handler(hostedIndexServiceHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), "GET", "HEAD"))
        .create());
  }

  /**
   * Adds the base address routes for package versions '/v3/content/'
   */
  protected void addBaseAddressPackageVersionRoute(final Router.Builder router) {
    // Unlike the content route, this chain has no last-downloaded handler, so version-list
    // requests pass straight from the standard handlers to the versions handler.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageVersionsHandler)
        .matcher(withAllowedMethods(NugetRouteConstants.getVersionsMatcher("/v3/content/"), "GET",
            "HEAD"))
        .create());
  }

  /**
   * Adds the base address routes for package content '/v3/content/'
   */
  protected void addBaseAddressPackageContentRoute(final Router.Builder router) {
    // Content requests under the /v3/content/ base address pass through the last-downloaded
    // handler before the content handler.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(lastDownloadedHandler)
        .handler(packageContentHandler)
        .matcher(withAllowedMethods(NugetRouteConstants.getContentMatcher("/v3/content/"), "GET",
            "HEAD"))
        .create());
  }

  /**
   * Adds the base address routes for package manifest '/v3/content/'
   */
  protected void addBaseAddressPackageManifestRoute(final Router.Builder router) {
    // Manifest requests, like version lists, skip the last-downloaded handler.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(packageManifestHandler)
        .matcher(withAllowedMethods(NugetRouteConstants.getManifestMatcher("/v3/content/"), "GET",
            "HEAD"))
        .create());
  }

  /**
   * Adds the registrations (metadata) routes
   */
  protected void addRegistrationsRoute(final Router.Builder router) {
    // The three registration routes share one shape: standard handlers, the last-downloaded
    // handler, an asset-kind handler naming the registration asset kind, then the specific
    // handler, each limited to GET and HEAD.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_INDEX))
        .handler(metadataHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.indexMatcher(), "GET", "HEAD"))
        .create());

    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_LEAF))
        .handler(registrationLeafHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.leafMatcher(), "GET", "HEAD"))
        .create());

    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(lastDownloadedHandler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.REGISTRATION_PAGE_LEAF_CATALOG))
        .handler(pageLeafCatalogHandler)
        .matcher(withAllowedMethods(NugetMetadataMatcher.pageLeafCatalogMatcher(), "GET", "HEAD"))
        .create());
  }

  /**
   * Adds the search route for '/v3/query/'
   */
  protected void addSearchRoute(final Router.Builder router) {
    // This matcher has no method restriction, so any method on /v3/query/{id} that no earlier
    // route claimed reaches the search handler.
    router.route(addStandardHostedHandlers(new Route.Builder())
        .handler(searchHandler)
        .matcher(new TokenMatcher("/v3/query/{id}"))
        .create());
  }

  /**
   * Every V3 route builder starts here, so overriding this public method changes the leading
   * handler chain of all V3 routes at once; by default it delegates to addStandardHandlers.
   */
  public Route.Builder addStandardHostedHandlers(final Route.Builder builder)
  {
    return addStandardHandlers(builder);
  }

  /**
   * Each setter rejects null with a NullPointerException from checkNotNull, so a missing bean
   * fails at injection rather than when a route or facet is first used.
   */
  @Autowired
  public void setRegistrationsFacet(final Provider<NugetRegistrationsFacet> registrationsFacet) {
    this.registrationsFacet = Preconditions.checkNotNull(registrationsFacet);
  }

  @Autowired
  public void setFormatFacet(final Provider<NugetV3FormatFacet> formatFacet) {
    this.formatFacet = Preconditions.checkNotNull(formatFacet);
  }

  @Autowired
  public void setServiceIndexFacet(final Provider<NugetV3HostedServiceIndexFacetImpl> serviceIndexFacet) {
    this.serviceIndexFacet = Preconditions.checkNotNull(serviceIndexFacet);
  }

  @Autowired
  public void setV3HostedFacet(final Provider<ContentNugetV3HostedFacet> v3HostedFacet) {
    this.v3HostedFacet = Preconditions.checkNotNull(v3HostedFacet);
  }

  @Autowired
  public void setV3SearchFacetProvider(final Provider<NugetV3SearchFacet> v3SearchFacetProvider) {
    this.v3SearchFacetProvider = Preconditions.checkNotNull(v3SearchFacetProvider);
  }

  @Autowired
  public void setV2LocalGalleryFacet(final Provider<NugetV2LocalGalleryFacet> v2LocalGalleryFacet) {
    this.v2LocalGalleryFacet = Preconditions.checkNotNull(v2LocalGalleryFacet);
  }

  /**
   * Handler setters follow the same null check; configure reads these fields, so it only produces
   * a complete router once all of them have run.
   */
  @Autowired
  public void setHostedIndexServiceHandler(final NugetHostedIndexServiceHandler hostedIndexServiceHandler) {
    this.hostedIndexServiceHandler = Preconditions.checkNotNull(hostedIndexServiceHandler);
  }

  @Autowired
  public void setPackageVersionsHandler(final NugetPackageVersionsHandler packageVersionsHandler) {
    this.packageVersionsHandler = Preconditions.checkNotNull(packageVersionsHandler);
  }

  @Autowired
  public void setPackageContentHandler(final NugetPackageContentHandler packageContentHandler) {
    this.packageContentHandler = Preconditions.checkNotNull(packageContentHandler);
  }

  @Autowired
  public void setPackageManifestHandler(final NugetPackageManifestHandler packageManifestHandler) {
    this.packageManifestHandler = Preconditions.checkNotNull(packageManifestHandler);
  }

  @Autowired
  public void setMetadataHandler(final NugetRegistrationIndexHandler metadataHandler) {
    this.metadataHandler = Preconditions.checkNotNull(metadataHandler);
  }

  @Autowired
  public void setRegistrationLeafHandler(final NugetRegistrationLeafHandler registrationLeafHandler) {
    this.registrationLeafHandler = Preconditions.checkNotNull(registrationLeafHandler);
  }

  @Autowired
  public void setPageLeafCatalogHandler(final NugetPageLeafCatalogEntryHandler pageLeafCatalogHandler) {
    this.pageLeafCatalogHandler = Preconditions.checkNotNull(pageLeafCatalogHandler);
  }

  @Autowired
  public void setSearchHandler(final NugetV3HostedSearchHandler searchHandler) {
    this.searchHandler = Preconditions.checkNotNull(searchHandler);
  }

  @Autowired
  public void setGetItemHandler(final NugetGetPackageHandler getItemHandler) {
    this.getItemHandler = Preconditions.checkNotNull(getItemHandler);
  }

  @Autowired
  public void setDeleteItemHandler(final NugetDeletePackageHandler deleteItemHandler) {
    this.deleteItemHandler = Preconditions.checkNotNull(deleteItemHandler);
  }

  @Autowired
  public void setPushHandler(final NugetPushHandler pushHandler) {
    this.pushHandler = Preconditions.checkNotNull(pushHandler);
  }

  @Autowired
  public void setV2FeedHandler(final NugetV2FeedHandler v2FeedHandler) {
    this.v2FeedHandler = Preconditions.checkNotNull(v2FeedHandler);
  }

  @Autowired
  public void setAnonymousMetadataHandler(final NugetV2AnonymousMetadataHandler anonymousMetadataHandler) {
    this.anonymousMetadataHandler = Preconditions.checkNotNull(anonymousMetadataHandler);
  }

  @Autowired
  public void setProcessDeprecatedRequestHandler(final NugetV2ProcessDeprecatedRequestHandler processDeprecatedRequestHandler) {
    this.processDeprecatedRequestHandler = Preconditions.checkNotNull(processDeprecatedRequestHandler);
  }
}
