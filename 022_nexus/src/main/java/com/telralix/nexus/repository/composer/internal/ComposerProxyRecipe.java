/*
 * Builds Composer proxy repositories: apply attaches eight facets to a repository, one of them a
 * view facet whose router is built here. Each GET or HEAD request matching the packages index,
 * package metadata or archive pattern runs through one fixed handler chain. That chain tags the
 * context with its AssetKind and ends in the ProxyHandler, the step that asks the proxy facet for
 * content. The AssetKind attribute and the token state left by the route's TokenMatcher are what
 * ComposerProxyFacet later reads to decide how to fetch and store. Requests matching no Composer
 * route get not found.
 */
package com.telralix.nexus.repository.composer.internal;

import com.telralix.nexus.repository.composer.internal.facets.ComposerContentFacet;
import com.telralix.nexus.repository.composer.internal.facets.ComposerProxyFacet;
import com.telralix.nexus.repository.composer.internal.facets.ComposerSecurityFacet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.sonatype.nexus.repository.cache.NegativeCacheHandler;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.http.PartialFetchHandler;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.proxy.ProxyHandler;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler;
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.handlers.HandlerContributor;
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Composer proxy repository: packages.json, package metadata (/p2/vendor/package.json) and package archives
 * of a remote Composer repository.
 */
@Component
@Qualifier(ComposerProxyRecipe.NAME)
@Singleton
public class ComposerProxyRecipe
    extends RecipeSupport
{
  /**
   * Used as this recipe's bean qualifier.
   */
  public static final String NAME = "composer-proxy";

  /**
   * Facets are held as providers so apply can take new instances for each repository; the composer
   * facets are prototype-scoped, so every get() on their providers returns a fresh one.
   */
  private final Provider<ComposerSecurityFacet> securityFacet;

  private final Provider<ConfigurableViewFacet> viewFacet;

  private final Provider<HttpClientFacet> httpClientFacet;

  private final Provider<NegativeCacheFacet> negativeCacheFacet;

  private final Provider<ComposerContentFacet> contentFacet;

  private final Provider<SearchFacet> searchFacet;

  private final Provider<BrowseFacet> browseFacet;

  private final Provider<ComposerProxyFacet> proxyFacet;

  /**
   * Handlers, unlike facets, are single instances held in fields, so every route of every
   * repository built by this recipe shares them.
   */
  private final TimingHandler timingHandler;

  private final SecurityHandler securityHandler;

  private final RoutingRuleHandler routingRuleHandler;

  private final ExceptionHandler exceptionHandler;

  private final HandlerContributor handlerContributor;

  private final PartialFetchHandler partialFetchHandler;

  private final ConditionalRequestHandler conditionalRequestHandler;

  private final ContentHeadersHandler contentHeadersHandler;

  private final LastDownloadedHandler lastDownloadedHandler;

  private final NegativeCacheHandler negativeCacheHandler;

  /**
   * Created here rather than injected; one instance serves every route.
   */
  private final ProxyHandler proxyHandler = new ProxyHandler();

  /**
   * The Type qualified "proxy" and the composer Format go to RecipeSupport; everything else is
   * only stored for use by apply and route.
   */
  @Inject
  public ComposerProxyRecipe(
      @Qualifier("proxy") final Type type,
      @Qualifier(ComposerFormat.NAME) final Format format,
      final Provider<ComposerSecurityFacet> securityFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final Provider<HttpClientFacet> httpClientFacet,
      final Provider<NegativeCacheFacet> negativeCacheFacet,
      final Provider<ComposerContentFacet> contentFacet,
      final Provider<SearchFacet> searchFacet,
      final Provider<BrowseFacet> browseFacet,
      final Provider<ComposerProxyFacet> proxyFacet,
      final TimingHandler timingHandler,
      final SecurityHandler securityHandler,
      final RoutingRuleHandler routingRuleHandler,
      final ExceptionHandler exceptionHandler,
      final HandlerContributor handlerContributor,
      final PartialFetchHandler partialFetchHandler,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final LastDownloadedHandler lastDownloadedHandler,
      final NegativeCacheHandler negativeCacheHandler)
  {
    super(type, format);
    this.securityFacet = securityFacet;
    this.viewFacet = viewFacet;
    this.httpClientFacet = httpClientFacet;
    this.negativeCacheFacet = negativeCacheFacet;
    this.contentFacet = contentFacet;
    this.searchFacet = searchFacet;
    this.browseFacet = browseFacet;
    this.proxyFacet = proxyFacet;
    this.timingHandler = timingHandler;
    this.securityHandler = securityHandler;
    this.routingRuleHandler = routingRuleHandler;
    this.exceptionHandler = exceptionHandler;
    this.handlerContributor = handlerContributor;
    this.partialFetchHandler = partialFetchHandler;
    this.conditionalRequestHandler = conditionalRequestHandler;
    this.contentHeadersHandler = contentHeadersHandler;
    this.lastDownloadedHandler = lastDownloadedHandler;
    this.negativeCacheHandler = negativeCacheHandler;
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // Each call takes new facet instances from the providers.
    repository.attach(securityFacet.get());
    // The view facet gets this recipe's router before it is attached.
    repository.attach(configure(viewFacet.get()));
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    // ComposerProxyFacet looks up ComposerContentFacet on its own repository, so both must be
    // attached here.
    repository.attach(contentFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(proxyFacet.get());
  }

  /**
   * Routes are added in order: the browse-unsupported route from RecipeSupport first, then the
   * three Composer patterns, each tagged with its own AssetKind; a request none of them match
   * falls to the not-found default handler.
   */
  private ConfigurableViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();
    addBrowseUnsupportedRoute(builder);
    builder.route(route(ComposerPaths.PATH_PACKAGES, AssetKind.PACKAGES).create());
    builder.route(route(ComposerPaths.PATH_MANIFEST, AssetKind.MANIFEST).create());
    builder.route(route(ComposerPaths.PATH_ZIP, AssetKind.ZIP).create());
    builder.defaultHandlers(HttpHandlers.notFound());
    facet.configure(builder.create());
    return facet;
  }

  /**
   * Handlers run in the order added, each passing on through context.proceed(), so earlier ones
   * wrap later ones. Timing and security come before anything is read, and the AssetKind tag is
   * set before any facet code needs it. The negative cache sits just ahead of the proxy handler,
   * so a remembered miss is answered without asking the remote.
   */
  private Route.Builder route(final String pattern, final AssetKind assetKind) {
    // Only GET and HEAD match; any other method on a Composer path falls through to the not-found
    // default. The TokenMatcher also leaves the matched tokens in the context attributes, where
    // ComposerProxyFacet reads vendor, package and version.
    return new Route.Builder()
        .matcher(LogicMatchers.and(new ActionMatcher("GET", "HEAD"), new TokenMatcher(pattern)))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(routingRuleHandler)
        .handler(context -> {
          // ComposerProxyFacet reads this with require, which fails for a request that did not
          // pass through this step.
          context.getAttributes().set(AssetKind.class, assetKind);
          return context.proceed();
        })
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(partialFetchHandler)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(negativeCacheHandler)
        .handler(proxyHandler);
  }
}
