/*
 * Assembles a hosted Swift repository: apply attaches the facets, and configure builds the request
 * router the view facet uses. Requests are tried against routes in the order they are added. The
 * browse-unsupported and login routes come first, then GET/HEAD, PUT and DELETE routes for
 * manifests, archives, version metadata and version lists. Each package route runs a handler chain
 * from timing through security and content handling to the hosted handler. A request that matches
 * no route gets a 404.
 */
package com.telralix.nexus.repository.swift.internal.hosted;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.SwiftPaths;
import com.telralix.nexus.repository.swift.internal.facet.SwiftHostedFacet;
import com.telralix.nexus.repository.swift.internal.proxy.SwiftLoginHandler;
import com.telralix.nexus.repository.swift.internal.recipe.SwiftRecipeSupport;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring singleton registered under the "swift-hosted" qualifier, marked available from version
 * 2.2.
 */
@Component
@Qualifier("swift-hosted")
@Singleton
@AvailabilityVersion(from = "2.2")
public class SwiftHostedRecipe 
    extends SwiftRecipeSupport 
{

  /**
   * Resolved through get() only when apply runs, not at construction.
   */
  private final Provider<NegativeCacheFacet> negativeCacheFacet;

  private final Provider<SwiftHostedFacet> swiftHostedFacet;

  /**
   * Injected directly rather than through a Provider, so every router this singleton recipe builds
   * uses this same login handler instance.
   */
  private final SwiftLoginHandler loginHandler;

  /**
   * Type and format are chosen by the "hosted" and "swift" qualifiers. Each remaining dependency
   * goes through checkNotNull, so a missing one fails construction with a NullPointerException
   * rather than failing later in apply.
   */
  @Inject
  protected SwiftHostedRecipe(@Qualifier("hosted") final Type type,
                             @Qualifier("swift") final Format format,
                             final Provider<NegativeCacheFacet> negativeCacheFacet,
                             final Provider<SwiftHostedFacet> swiftHostedFacet,
                             final SwiftLoginHandler loginHandler) {
    super(type, format);
    this.negativeCacheFacet = Preconditions.checkNotNull(negativeCacheFacet);
    this.swiftHostedFacet = Preconditions.checkNotNull(swiftHostedFacet);
    this.loginHandler = Preconditions.checkNotNull(loginHandler);
  }

  /**
   * Attaches the facets in this order, calling each provider once per call. The view facet is
   * routed by configure before it is attached.
   */
  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(negativeCacheFacet.get());
    repository.attach(swiftHostedFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(browseNodeCleanupFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(searchFacet.get());
  }

  /**
   * Configure routing for hosted repository.
   * Routes are matched in order, so more specific routes should come before more general ones.
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    // The first route whose matcher accepts a request handles it, so the order of the route calls
    // below is the matching order.
    Router.Builder builder = new Router.Builder();

    // Added first, so its route is tried before any package route.
    addBrowseUnsupportedRoute(builder);

    builder.route(loginRoute().create());

    // GET/HEAD of a version's Package.swift. Timing comes first, and assetKindHandler runs ahead
    // of securityHandler. The hosted handler sits last, so the conditional, range, header and
    // last-downloaded handlers act around its response. The checkNotNull on hostedHandler runs
    // while the router is built, so a null handler makes apply fail before any request is served.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("GET", "HEAD"),
                    new TokenMatcher("/{scope}/{name}/{version}/Package.swift")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_MANIFEST))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(partialFetchHandler)
            .handler(contentHeadersHandler)
            .handler(lastDownloadedHandler)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // GET/HEAD for whatever SwiftPaths.getPackageMetadataMatcher accepts, served as
    // PACKAGE_METADATA with the same chain as the manifest route.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("GET", "HEAD"),
                    SwiftPaths.getPackageMetadataMatcher()))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_METADATA))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(partialFetchHandler)
            .handler(contentHeadersHandler)
            .handler(lastDownloadedHandler)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // Must stay ahead of the bare /{scope}/{name}/{version} route. That token can also take in a
    // segment such as "1.0.0.zip", which would then be served as PACKAGE_METADATA instead of
    // PACKAGE_ARCHIVE.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("GET", "HEAD"),
                    new TokenMatcher("/{scope}/{name}/{version}.zip")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_ARCHIVE))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(partialFetchHandler)
            .handler(contentHeadersHandler)
            .handler(lastDownloadedHandler)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // Example: GET /acme/utils/1.0.0 lands here as PACKAGE_METADATA.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("GET", "HEAD"),
                    new TokenMatcher("/{scope}/{name}/{version}")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_METADATA))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(partialFetchHandler)
            .handler(contentHeadersHandler)
            .handler(lastDownloadedHandler)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // Version list for /{scope}/{name}. Its chain leaves out partialFetchHandler and
    // lastDownloadedHandler.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("GET", "HEAD"),
                    new TokenMatcher("/{scope}/{name}")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_VERSION_LIST))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(contentHeadersHandler)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // Upload route: PUT to the bare version path, tagged PACKAGE_METADATA. Its chain has no
    // partialFetchHandler or lastDownloadedHandler.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("PUT"),
                    new TokenMatcher("/{scope}/{name}/{version}")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_METADATA))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(contentHeadersHandler)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // DELETE chains run only timing, asset kind, security, exception, contributor and token
    // extraction before the hosted handler. The manifest and .zip forms are added before the bare
    // version path for the same matching reason as the GET routes.
    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("DELETE"),
                    new TokenMatcher("/{scope}/{name}/{version}/Package.swift")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_MANIFEST))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("DELETE"),
                    new TokenMatcher("/{scope}/{name}/{version}.zip")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_ARCHIVE))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    builder.route(new Route.Builder()
            .matcher(LogicMatchers.and(
                    new ActionMatcher("DELETE"),
                    new TokenMatcher("/{scope}/{name}/{version}")))
            .handler(timingHandler)
            .handler(assetKindHandler(AssetKind.PACKAGE_METADATA))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(tokenExtractorHandler())
            .handler(Preconditions.checkNotNull(hostedHandler, "hostedHandler is required"))
            .create());

    // A request no route claims, such as a PATCH, gets a 404 response.
    builder.defaultHandlers(HttpHandlers.notFound());

    // Installs the built router in the passed facet and returns that same facet, which apply then
    // attaches.
    facet.configure(builder.create());

    return facet;
  }

  /**
   * The login chain holds only timing, exception and loginHandler. It has no securityHandler,
   * assetKindHandler or tokenExtractorHandler, so the request reaches loginHandler without those
   * steps.
   */
  private Route.Builder loginRoute() {
    return new Route.Builder()
                    .matcher(LogicMatchers.and(new ActionMatcher("POST"), SwiftPaths.getLoginMatcher()))
                    .handler(timingHandler)
                    .handler(exceptionHandler)
                    .handler(loginHandler);
  }
}
