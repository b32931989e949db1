/*
 * Defines the huggingface proxy recipe, whose apply attaches the security, view, content, HTTP
 * client, negative cache, proxy, purge, search, browse and maintenance facets to a repository. The
 * view facet gets a router built here. Its routes send GET requests ending in '/' to the
 * index-html forward handler and answer whoami-v2 with 404. They also add one GET/HEAD route per
 * entry of HuggingFacePaths.PATH_TO_KIND, and requests matching none get 400 Bad Request. Each
 * kind route ends with a handler that records the route's AssetKind in the context and then the
 * proxy handler, so the proxy facet can choose how to cache and store the content.
 */
package com.telralix.nexus.repository.huggingface.datastore.internal.proxy;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.huggingface.AssetKind;
import com.telralix.nexus.repository.huggingface.proxy.HuggingFaceMaintenanceFacet;
import com.telralix.nexus.repository.huggingface.proxy.HuggingFaceProxyHandler;
import com.telralix.nexus.repository.huggingface.recipe.HuggingFaceRecipeSupport;
import com.telralix.nexus.repository.huggingface.util.HuggingFacePaths;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.sonatype.nexus.repository.cache.NegativeCacheHandler;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.SuffixMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "2.12")
@Component
@Qualifier(HuggingFaceProxyRecipe.NAME)
@Singleton
public class HuggingFaceProxyRecipe
    extends HuggingFaceRecipeSupport
{
  /**
   * Recipe name, also used as this bean's qualifier.
   */
  public static final String NAME = "huggingface-proxy";

  private final Provider<HttpClientFacet> httpClientFacet;

  private final Provider<NegativeCacheFacet> negativeCacheFacet;

  private final Provider<HuggingFaceProxyFacet> proxyFacet;

  private final Provider<PurgeUnusedFacet> purgeUnusedFacet;

  private final NegativeCacheHandler negativeCacheHandler;

  private final HuggingFaceProxyHandler proxyHandler;

  private final Provider<HuggingFaceMaintenanceFacet> maintenanceFacet;

  @Inject
  public HuggingFaceProxyRecipe(
      final @Qualifier("proxy") Type type,
      final @Qualifier("huggingface") Format format,
      final Provider<HttpClientFacet> httpClientFacet,
      final Provider<HuggingFaceMaintenanceFacet> maintenanceFacet,
      final Provider<HuggingFaceProxyFacet> proxyFacet,
      final Provider<NegativeCacheFacet> negativeCacheFacet,
      final Provider<PurgeUnusedFacet> purgeUnusedFacet,
      final NegativeCacheHandler negativeCacheHandler,
      final HuggingFaceProxyHandler proxyHandler)
  {
    super(type, format);
    // checkNotNull makes a missing dependency fail at construction with a NullPointerException
    // rather than later in apply.
    this.httpClientFacet = Preconditions.checkNotNull(httpClientFacet);
    this.negativeCacheFacet = Preconditions.checkNotNull(negativeCacheFacet);
    this.proxyFacet = Preconditions.checkNotNull(proxyFacet);
    this.purgeUnusedFacet = Preconditions.checkNotNull(purgeUnusedFacet);
    this.negativeCacheHandler = Preconditions.checkNotNull(negativeCacheHandler);
    this.proxyHandler = Preconditions.checkNotNull(proxyHandler);
    this.maintenanceFacet = Preconditions.checkNotNull(maintenanceFacet);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // Each facet comes from its Provider at apply time, one get call per repository the recipe is
    // applied to.
    repository.attach(securityFacet.get());
    // The view facet is configured with its router before it is attached.
    repository.attach(configure(viewFacet.get()));
    repository.attach(contentFacet.get());
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    repository.attach(proxyFacet.get());
    repository.attach(purgeUnusedFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(maintenanceFacet.get());
  }

  /**
   * Configure {@link ViewFacet}.
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();

    addBrowseUnsupportedRoute(builder);

    // GET requests ending in '/' pass only through the timing and index-html forward handlers,
    // with no security handler in that chain.
    builder.route(new Route.Builder().matcher(LogicMatchers.and(
            new ActionMatcher("GET"),
            new SuffixMatcher("/"))
        ).handler(timingHandler)
        .handler(indexHtmlForwardHandler)
        .create());

    // whoami-v2 passes only the security and exception handlers and is answered with 404 Not Found.
    // It never reaches proxyHandler, so it is not fetched from the remote.
    builder.route(new Route.Builder().matcher(LogicMatchers.and(
            new TokenMatcher("/api/whoami-v2"),
            new ActionMatcher("GET", "HEAD"))
        ).handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(HttpHandlers.notFound())
        .create());

    // One route per path pattern in PATH_TO_KIND, each tagged with its kind; a null kind yields a
    // route that sets no kind.
    HuggingFacePaths.PATH_TO_KIND.forEach((path, kind) -> builder.route(route(path, kind).create()));

    // Requests matching no route get 400 Bad Request.
    builder.defaultHandlers(HttpHandlers.badRequest());
    facet.configure(builder.create());
    return facet;
  }

  private Route.Builder route(String matcher, final AssetKind kind) {
    // Only GET and HEAD match; setKind sits right before proxyHandler, so the AssetKind attribute
    // that HuggingFaceProxyFacet's store and getCacheController require is set before the proxy
    // handler runs.
    return new Route.Builder().matcher(LogicMatchers.and(
        new TokenMatcher(matcher),
        new ActionMatcher("GET", "HEAD")
    )).handler(timingHandler)
        .handler(securityHandler)
        .handler(routingHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(negativeCacheHandler)
        .handler(partialFetchHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(setKind(kind))
        .handler(proxyHandler);

  }

  private static Handler setKind(AssetKind kind) {
    // With no kind the handler just proceeds, leaving any AssetKind attribute in the context
    // untouched.
    if (kind == null ) {
      return Context::proceed;
    }
    return context -> {
      context.getAttributes().set(AssetKind.class, kind);
      return context.proceed();
    };
  }

}
