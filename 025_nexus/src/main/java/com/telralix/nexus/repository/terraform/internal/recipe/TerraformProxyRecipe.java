/*
 * Builds the facet set and request routing for a Terraform proxy repository, which serves
 * Terraform registry GET requests. apply attaches the facets, including the HTTP client, negative
 * cache, proxy and purge facets. configure registers the discovery route plus module and provider
 * routes in plain and with-token forms. Most routes end in the generic proxy handler through
 * route, while the module and provider metadata routes use routeWithCustomHandler to end in a
 * Terraform-specific metadata handler instead. The two chains are otherwise identical, and both
 * place the negative cache handler just before the final step. A path or method that fits no route
 * falls through to a not-found handler.
 */
package com.telralix.nexus.repository.terraform.internal.recipe;

import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformPaths;
import com.telralix.nexus.repository.terraform.internal.proxy.TerraformAuthenticationHandler;
import com.telralix.nexus.repository.terraform.internal.proxy.TerraformModuleMetadataHandler;
import com.telralix.nexus.repository.terraform.internal.proxy.TerraformProviderMetadataHandler;
import com.telralix.nexus.repository.terraform.internal.proxy.TerraformProxyFacet;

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
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@AvailabilityVersion(from = "2.2")
@Component
@Qualifier(TerraformProxyRecipe.NAME)
@Priority(Integer.MAX_VALUE)
@Order(Ordered.HIGHEST_PRECEDENCE)
@Singleton
public class TerraformProxyRecipe
    extends TerraformRecipeSupport
{
  public static final String NAME = "terraform-proxy";

  private final Provider<HttpClientFacet> httpClientFacet;

  private final Provider<NegativeCacheFacet> negativeCacheFacet;

  private final Provider<TerraformProxyFacet> terraformProxyFacet;

  private final Provider<PurgeUnusedFacet> purgeUnusedFacet;

  private final NegativeCacheHandler negativeCacheHandler;

  private final ProxyHandler proxyHandler;

  private final RoutingRuleHandler routingRuleHandler;

  /**
   * Held directly rather than through a Provider, unlike the provider metadata handler, which is
   * fetched each time a route that uses it is built.
   */
  private final TerraformModuleMetadataHandler moduleMetadataHandler;

  private final Provider<TerraformProviderMetadataHandler> providerMetadataHandler;

  /**
   * Fetched with get() for every route built, in both route and routeWithCustomHandler.
   */
  private final Provider<TerraformAuthenticationHandler> authenticationHandler;

  /**
   * All dependencies are required, and any null argument raises a NullPointerException from
   * checkNotNull during construction.
   */
  @Inject
  public TerraformProxyRecipe(
      @Qualifier("proxy") final Type type,
      @Qualifier("terraform") final Format format,
      final Provider<HttpClientFacet> httpClientFacet,
      final Provider<NegativeCacheFacet> negativeCacheFacet,
      final Provider<TerraformProxyFacet> terraformProxyFacet,
      final Provider<PurgeUnusedFacet> purgeUnusedFacet,
      final NegativeCacheHandler negativeCacheHandler,
      final ProxyHandler proxyHandler,
      final RoutingRuleHandler routingRuleHandler,
      final TerraformModuleMetadataHandler moduleMetadataHandler,
      final Provider<TerraformProviderMetadataHandler> providerMetadataHandler,
      final Provider<TerraformAuthenticationHandler> authenticationHandler)
  {
    super(type, format);
    this.httpClientFacet = checkNotNull(httpClientFacet);
    this.negativeCacheFacet = checkNotNull(negativeCacheFacet);
    this.terraformProxyFacet = checkNotNull(terraformProxyFacet);
    this.purgeUnusedFacet = checkNotNull(purgeUnusedFacet);
    this.negativeCacheHandler = checkNotNull(negativeCacheHandler);
    this.proxyHandler = checkNotNull(proxyHandler);
    this.routingRuleHandler = checkNotNull(routingRuleHandler);
    this.moduleMetadataHandler = checkNotNull(moduleMetadataHandler);
    this.providerMetadataHandler = checkNotNull(providerMetadataHandler);
    this.authenticationHandler = checkNotNull(authenticationHandler);
  }

  /**
   * Facet providers not declared here, such as securityFacet and viewFacet, come from
   * TerraformRecipeSupport. The view facet is given its proxy routes by configure before it is
   * attached.
   */
  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    repository.attach(terraformProxyFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(browseNodeCleanupFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(purgeUnusedFacet.get());
  }

  /**
   * The default handler answers only requests that no route matches. A path outside the registered
   * matchers, or any method other than GET, therefore gets not found.
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();

    addBrowseUnsupportedRoute(builder);
    addV1ProxyRoutes(builder);

    builder.defaultHandlers(HttpHandlers.notFound());

    facet.configure(builder.create());

    return facet;
  }

  /**
   * Plain routes are added before with-token routes here, the reverse of the group recipe's order.
   * Where a path could satisfy both forms, the router meets the plain route first.
   */
  private void addV1ProxyRoutes(final Router.Builder router) {
    addResourceRoutes(router);
    addModuleRoutes(router);
    addProviderRoutes(router);
    addModuleRoutesWithToken(router);
    addProviderRoutesWithToken(router);
  }

  private void addResourceRoutes(final Router.Builder router) {
    router.route(
        route(new TokenMatcher("/.well-known/terraform.json"), AssetKind.WELL_KNOWN).create());
  }

  /**
   * Only the module metadata route swaps the proxy handler for moduleMetadataHandler. Versions,
   * version metadata and package downloads still end in the generic proxy handler.
   */
  private void addModuleRoutes(final Router.Builder router) {
    String baseUrl = "/v1/modules";

    router.route(
        routeWithCustomHandler(TerraformPaths.getModuleMatcher(baseUrl), AssetKind.MODULE_METADATA, moduleMetadataHandler).create()
    );
    router.route(
        route(TerraformPaths.getModuleVersionsMatcher(baseUrl), AssetKind.MODULE_VERSIONS).create()
    );
    router.route(
        route(TerraformPaths.getModuleVersionMetadataMatcher(baseUrl), AssetKind.MODULE_VERSION).create()
    );
    router.route(
        route(TerraformPaths.getModuleByFileNameMatcher(baseUrl), AssetKind.MODULE_PACKAGE).create()
    );
  }

  /**
   * The provider matcher and the provider metadata matcher are both tagged PROVIDER_METADATA and
   * both end in the provider metadata handler. The versions, checksum, signature and package
   * routes use the generic proxy handler.
   */
  private void addProviderRoutes(final Router.Builder router) {
    String baseUrl = "/v1/providers";

    router.route(
        route(TerraformPaths.getProviderVersionsMatcher(baseUrl), AssetKind.PROVIDER_VERSIONS).create()
    );
    router.route(
        routeWithCustomHandler(TerraformPaths.getProviderMatcher(baseUrl), AssetKind.PROVIDER_METADATA, providerMetadataHandler.get()).create()
    );
    router.route(
        route(TerraformPaths.getProviderShasumsSignatureMatcher(baseUrl), AssetKind.PROVIDER_SHA256_SIG).create()
    );
    router.route(
        route(TerraformPaths.getProviderShasumsMatcher(baseUrl), AssetKind.PROVIDER_SHA256).create()
    );
    router.route(
        route(TerraformPaths.getProviderPackageMatcher(baseUrl), AssetKind.PROVIDER_PACKAGE).create()
    );
    router.route(
        routeWithCustomHandler(TerraformPaths.getProviderMetadataMatcher(baseUrl), AssetKind.PROVIDER_METADATA, providerMetadataHandler.get()).create()
    );
  }
  /**
   * Mirrors addModuleRoutes with token-aware matchers. It keeps the same split between the custom
   * module metadata handler and the proxy handler.
   */
  private void addModuleRoutesWithToken(final Router.Builder router) {
    String baseUrl = "/v1/modules";

    router.route(
        routeWithCustomHandler(TerraformPaths.getModuleMatcherWithToken(baseUrl), AssetKind.MODULE_METADATA, moduleMetadataHandler).create()
    );
    router.route(
        route(TerraformPaths.getModuleVersionsMatcherWithToken(baseUrl), AssetKind.MODULE_VERSIONS).create()
    );
    router.route(
        route(TerraformPaths.getModuleVersionMetadataMatcherWithToken(baseUrl), AssetKind.MODULE_VERSION).create()
    );
    router.route(
        route(TerraformPaths.getModuleByFileNameMatcherWithToken(baseUrl), AssetKind.MODULE_PACKAGE).create()
    );
  }

  /**
   * Mirrors addProviderRoutes with token-aware matchers, in a different order. The signature,
   * checksum and package routes are registered before the provider, versions and provider metadata
   * routes.
   */
  private void addProviderRoutesWithToken(final Router.Builder router) {
    String baseUrl = "/v1/providers";

    router.route(
        route(TerraformPaths.getProviderShasumsSignatureMatcherWithToken(baseUrl), AssetKind.PROVIDER_SHA256_SIG).create()
    );
    router.route(
        route(TerraformPaths.getProviderShasumsMatcherWithToken(baseUrl), AssetKind.PROVIDER_SHA256).create()
    );
    router.route(
        route(TerraformPaths.getProviderPackageMatcherWithToken(baseUrl), AssetKind.PROVIDER_PACKAGE).create()
    );
    router.route(
        routeWithCustomHandler(TerraformPaths.getProviderMatcherWithToken(baseUrl), AssetKind.PROVIDER_METADATA, providerMetadataHandler.get()).create()
    );
    router.route(
        route(TerraformPaths.getProviderVersionsMatcherWithToken(baseUrl), AssetKind.PROVIDER_VERSIONS).create()
    );
    router.route(
        routeWithCustomHandler(TerraformPaths.getProviderMetadataMatcherWithToken(baseUrl), AssetKind.PROVIDER_METADATA, providerMetadataHandler.get()).create()
    );
  }

  /**
   * Handlers run in the order added. Authentication, security and routing rules come before the
   * asset kind is set, and the content and download handlers follow exception handling. The
   * negative cache handler sits directly before proxyHandler, so it gets the request ahead of the
   * fetch step.
   */
  private Route.Builder route(final Matcher matcher, final AssetKind assetKind) {
    return new Route.Builder()
        .matcher(withAllowedMethods(matcher, "GET"))
        .handler(timingHandler)
        .handler(authenticationHandler.get())
        .handler(securityHandler)
        .handler(routingRuleHandler)
        .handler(assetKindHandler(assetKind))
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(negativeCacheHandler)
        .handler(proxyHandler);
  }

  /**
   * Same chain as route with only the last step swapped for customHandler. Any change to the
   * shared handlers must be made in both builders, or the metadata routes will differ from the
   * rest.
   */
  private Route.Builder routeWithCustomHandler(
      final Matcher matcher, final AssetKind assetKind, final Handler customHandler) {
    return new Route.Builder()
        .matcher(withAllowedMethods(matcher, "GET"))
        .handler(timingHandler)
        .handler(authenticationHandler.get())
        .handler(securityHandler)
        .handler(routingRuleHandler)
        .handler(assetKindHandler(assetKind))
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(negativeCacheHandler)
        .handler(customHandler);
  }

  /**
   * Joins the path matcher and an ActionMatcher with a logical AND. Both builders pass only "GET",
   * so a request with a matching path but any other method matches no route.
   */
  protected Matcher withAllowedMethods(final Matcher matcher, String... allowedMethods) {
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods));
  }
}
