/*
 * Builds cargo proxy repositories. apply attaches the security and view facets, then the HTTP
 * client, negative cache, cargo proxy, content, maintenance, search, browse and purge-unused
 * facets. configure registers the base browse-unsupported route, an index forward for GETs ending
 * in "/", and three cargo routes for config.json, crate downloads and index manifests. Each cargo
 * route is built by route, accepts only GET and HEAD, and ends in the proxy handler. Unmatched
 * requests get a not-found response instead of the bad request used by the group and hosted
 * recipes.
 */
package com.telralix.nexus.repository.cargo.internal.recipe;

import com.telralix.nexus.repository.cargo.internal.AssetKind;
import com.telralix.nexus.repository.cargo.internal.proxy.CargoProxyFacet;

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
import org.sonatype.nexus.repository.proxy.ProxyHandler;
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.SuffixMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@AvailabilityVersion(from = "2.2")
@Singleton
@Qualifier(CargoProxyRecipe.NAME)
@Priority(Integer.MAX_VALUE)
@Order(Integer.MIN_VALUE)
@Component
public class CargoProxyRecipe
    extends CargoRecipeSupport
{
  public static final String NAME = "cargo-proxy";

  /**
   * Facets are held as providers, and get() is called on them inside apply.
   */
  private final Provider<HttpClientFacet> httpClientFacet;

  private final Provider<NegativeCacheFacet> negativeCacheFacet;

  private final Provider<CargoProxyFacet> cargoProxyFacet;

  private final Provider<PurgeUnusedFacet> purgeUnusedFacet;

  /**
   * Handler instances are placed directly into every cargo route built by route, so one instance
   * serves all three routes.
   */
  private final NegativeCacheHandler negativeCacheHandler;

  private final ProxyHandler proxyHandler;

  private final RoutingRuleHandler routingRuleHandler;

  @Inject
  public CargoProxyRecipe(@Qualifier("proxy") final Type type,
                          @Qualifier("cargo") final Format format,
                          final Provider<HttpClientFacet> httpClientFacet,
                          final Provider<NegativeCacheFacet> negativeCacheFacet,
                          final Provider<CargoProxyFacet> cargoProxyFacet,
                          final Provider<PurgeUnusedFacet> purgeUnusedFacet,
                          final NegativeCacheHandler negativeCacheHandler,
                          final ProxyHandler proxyHandler, final RoutingRuleHandler routingRuleHandler)
  {
    super(type, format);
    this.httpClientFacet = checkNotNull(httpClientFacet);
    this.negativeCacheFacet = checkNotNull(negativeCacheFacet);
    this.cargoProxyFacet = checkNotNull(cargoProxyFacet);
    this.purgeUnusedFacet = checkNotNull(purgeUnusedFacet);
    this.negativeCacheHandler = checkNotNull(negativeCacheHandler);
    this.proxyHandler = checkNotNull(proxyHandler);
    this.routingRuleHandler = checkNotNull(routingRuleHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    repository.attach(cargoProxyFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(purgeUnusedFacet.get());
  }

  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();

    // Added before every other route, so it is checked ahead of the index forward and the cargo
    // patterns.
    addBrowseUnsupportedRoute(builder);
    builder.route(new Route.Builder().matcher(
        LogicMatchers.and(new ActionMatcher("GET"), new SuffixMatcher("/")))
        .handler(timingHandler)
        .handler(indexHtmlForwardHandler).create());

    // The download pattern needs a /crates/ prefix: /crates/serde/1.0.0/download binds name
    // "serde" and version "1.0.0".
    builder.route(route("/config.json", AssetKind.CONFIG).create());
    builder.route(route("/crates/{name:.+}/{version:.+}/download", AssetKind.CRATE).create());
    // This pattern would also match download paths, so it is added after the download route.
    builder.route(route("/{path:.+}/{name:.+}", AssetKind.MANIFEST).create());

    // A request that no route matches gets not found, including a PUT to any cargo path.
    builder.defaultHandlers(HttpHandlers.notFound());
    facet.configure(builder.create());

    return facet;
  }

  /**
   * Returns an unfinished builder, and configure calls create on it. The matcher needs both the
   * path pattern and a GET or HEAD method. In this chain security runs before the kind is set.
   * Routing rules are applied after exception handling. The negative cache is checked before
   * partial fetch and the proxy handler.
   */
  private Route.Builder route(final String matcher, final AssetKind assetKind) {
    return new Route.Builder()
        .matcher(LogicMatchers.and(new TokenMatcher(matcher), new ActionMatcher("GET", "HEAD")))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(assetKindHandler(assetKind))
        .handler(exceptionHandler)
        .handler(routingRuleHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(negativeCacheHandler)
        .handler(partialFetchHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(proxyHandler);
  }
}
