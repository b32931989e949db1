/*
 * Builds Swift registry proxy repositories. apply attaches the shared Swift facets together with
 * the HTTP client, negative cache, purge-unused and proxy facets, and configure installs a router
 * in which each package route ends in the proxy handler. Package routes accept only GET and the
 * login route accepts only POST. Compared with the group recipe, the package chain adds
 * partial-fetch and negative-cache handlers and has no analytics step. The inherited fields come
 * from method injection in SwiftRecipeSupport, which must have run before apply is called.
 */
package com.telralix.nexus.repository.swift.internal.recipe;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.SwiftPaths;
import com.telralix.nexus.repository.swift.internal.proxy.SwiftLoginHandler;
import com.telralix.nexus.repository.swift.internal.proxy.SwiftProxyFacet;
import com.telralix.nexus.repository.swift.internal.proxy.SwiftProxyHandler;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;
import javax.annotation.Priority;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.sonatype.nexus.repository.cache.NegativeCacheHandler;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * The Recipe for Swift registry proxy repositories.
 */
@Component
@Qualifier("swift-proxy")
@Singleton
@Priority(Integer.MAX_VALUE)
@Order(Ordered.HIGHEST_PRECEDENCE)
@AvailabilityVersion(from = "1.0")
public class SwiftProxyRecipe extends SwiftRecipeSupport {
  private final Provider<HttpClientFacet> httpClientFacet;

  private final Provider<NegativeCacheFacet> negativeCacheFacet;

  private final Provider<PurgeUnusedFacet> purgeUnusedFacet;

  private final NegativeCacheHandler negativeCacheHandler;

  private final SwiftProxyHandler proxyHandler;

  private final Provider<SwiftProxyFacet> proxyFacet;

  private final RoutingRuleHandler routingRuleHandler;

  private final SwiftLoginHandler loginHandler;

  /**
   * Every dependency here is required: Preconditions.checkNotNull throws a NullPointerException
   * during construction if any of them is null.
   */
  @Inject
  public SwiftProxyRecipe(
      @Qualifier("proxy") final Type type,
      @Qualifier("swift") final Format format,
      final Provider<HttpClientFacet> httpClientFacet,
      final Provider<NegativeCacheFacet> negativeCacheFacet,
      final Provider<PurgeUnusedFacet> purgeUnusedFacet,
      final NegativeCacheHandler negativeCacheHandler,
      final SwiftProxyHandler proxyHandler,
      final Provider<SwiftProxyFacet> proxyFacet,
      final RoutingRuleHandler routingRuleHandler,
      final SwiftLoginHandler loginHandler)
  {
    super(type, format);
    this.httpClientFacet = Preconditions.checkNotNull(httpClientFacet);
    this.negativeCacheFacet = Preconditions.checkNotNull(negativeCacheFacet);
    this.purgeUnusedFacet = Preconditions.checkNotNull(purgeUnusedFacet);
    this.negativeCacheHandler = Preconditions.checkNotNull(negativeCacheHandler);
    this.proxyHandler = Preconditions.checkNotNull(proxyHandler);
    this.proxyFacet = Preconditions.checkNotNull(proxyFacet);
    this.routingRuleHandler = Preconditions.checkNotNull(routingRuleHandler);
    this.loginHandler = Preconditions.checkNotNull(loginHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    // configure() gives the view facet its router before the facet is attached to the repository.
    repository.attach(configure(viewFacet.get()));
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(purgeUnusedFacet.get());
    repository.attach(proxyFacet.get());
    repository.attach(browseNodeCleanupFacet.get());
  }

  /**
   * Configure {@link ViewFacet}.
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    // The browse-unsupported route is added first, then the Swift routes; requests that match none
    // of them fall to the not-found default handler.
    Router.Builder builder = new Router.Builder();
    addBrowseUnsupportedRoute(builder);
    addSwiftRoutes(builder);
    builder.defaultHandlers(HttpHandlers.notFound());
    facet.configure(builder.create());
    return facet;
  }

  /**
   * Registers the same route set as the group recipe. Each GET route tags the request with its own
   * AssetKind; for example, a path matched by getPackageDownloadMatcher is tagged PACKAGE_ARCHIVE.
   */
  private void addSwiftRoutes(final Router.Builder router) {
    router.route(loginRoute().create());
    router.route(route(SwiftPaths.getIdentifiersMatcher(), AssetKind.IDENTIFIERS).create());
    router.route(route(SwiftPaths.getListPackageVersionsMatcher(), AssetKind.PACKAGE_VERSION_LIST).create());
    router.route(route(SwiftPaths.getPackageMetadataMatcher(), AssetKind.PACKAGE_METADATA).create());
    router.route(route(SwiftPaths.getPackageManifestMatcher(), AssetKind.PACKAGE_MANIFEST).create());
    router.route(route(SwiftPaths.getPackageDownloadMatcher(), AssetKind.PACKAGE_ARCHIVE).create());
  }

  /**
   * The login route uses only timing, exception handling and the login handler, without the
   * security, routing-rule or caching steps that the package routes run.
   */
  private Route.Builder loginRoute() {
    return new Route.Builder().matcher(withAllowedMethods(SwiftPaths.getLoginMatcher(), "POST"))
        .handler(timingHandler)
        .handler(exceptionHandler)
        .handler(loginHandler);
  }

  /**
   * Order matters because each handler proceeds to the next one and receives that handler's
   * response. partialFetchHandler, conditionalRequestHandler and contentHeadersHandler therefore
   * see what negativeCacheHandler and proxyHandler return. The security and routing-rule checks
   * run before any content handler is reached.
   */
  private Route.Builder route(final Matcher matcher, final AssetKind assetKind) {
    return new Route.Builder().matcher(withAllowedMethods(matcher, "GET"))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingRuleHandler)
        .handler(tokenExtractorHandler())
        .handler(assetKindHandler(assetKind))
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(partialFetchHandler)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(negativeCacheHandler)
        .handler(proxyHandler);
  }

  /**
   * Both conditions must hold: the path matcher and an ActionMatcher for the listed HTTP methods.
   * For example, a GET-only route does not match a DELETE to the same path.
   */
  protected Matcher withAllowedMethods(final Matcher matcher, final String... allowedMethods) {
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods));
  }
}
