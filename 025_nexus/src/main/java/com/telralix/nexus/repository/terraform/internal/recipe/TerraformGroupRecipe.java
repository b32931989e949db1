/*
 * Builds the facet set and request routing for a Terraform group repository, which answers
 * Terraform registry GET requests through the group handler at the end of every route. apply
 * attaches the facets, and the view facet is set up by configure. configure registers the
 * discovery document route, then module and provider routes in with-token and plain forms, and
 * finally a not-found handler. Every route is made by route, so all routes share one handler chain
 * and accept only GET. A request whose path or method fits no route reaches the not-found default.
 */
package com.telralix.nexus.repository.terraform.internal.recipe;

import com.telralix.nexus.repository.terraform.datastore.internal.group.TerraformGroupHandler;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformPaths;
import com.telralix.nexus.repository.terraform.internal.group.TerraformGroupFacet;
import com.telralix.nexus.repository.terraform.internal.proxy.TerraformAuthenticationHandler;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@AvailabilityVersion(from = "2.2")
@Component
@Qualifier(TerraformGroupRecipe.NAME)
@Singleton
public class TerraformGroupRecipe
    extends TerraformRecipeSupport
{
  public static final String NAME = "terraform-group";

  private final Provider<TerraformGroupFacet> groupFacet;

  private final TerraformGroupHandler groupHandler;

  private final RoutingRuleHandler routingRuleHandler;

  private final Provider<TerraformAuthenticationHandler> authenticationHandler;

  /**
   * Optional. When it is null, route puts a pass-through step in its place, so the chain keeps the
   * same length and order.
   */
  private final Handler terraformGroupDeployAnalyticsHandler;

  /**
   * Every dependency except the analytics handler goes through checkNotNull, so a missing one
   * fails construction with a NullPointerException instead of failing on the first request.
   */
  @Inject
  public TerraformGroupRecipe(
      @Qualifier("group") final Type type,
      @Qualifier("terraform") final Format format,
      final Provider<TerraformGroupFacet> groupFacet,
      final TerraformGroupHandler groupHandler,
      final RoutingRuleHandler routingRuleHandler,
      final Provider<TerraformAuthenticationHandler> authenticationHandler,
      @Qualifier("nexus.analytics.terraformGroupDeployHandler") @Nullable final Handler terraformGroupDeployAnalyticsHandler)
  {
    super(type, format);
    this.groupFacet = checkNotNull(groupFacet);
    this.groupHandler = checkNotNull(groupHandler);
    this.routingRuleHandler = checkNotNull(routingRuleHandler);
    this.authenticationHandler = checkNotNull(authenticationHandler);
    this.terraformGroupDeployAnalyticsHandler = terraformGroupDeployAnalyticsHandler;
  }

  /**
   * Facet providers not declared here, such as securityFacet and viewFacet, come from
   * TerraformRecipeSupport. The view facet gets its routes from configure before it is attached,
   * so routing is fixed once for each repository at apply time.
   */
  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(groupFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(browseNodeCleanupFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(searchFacet.get());
  }

  /**
   * Routes are registered before the default handlers, and the defaults answer only requests no
   * route matches. For example, a POST to a module path matches nothing and gets not found.
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();

    addBrowseUnsupportedRoute(builder);
    addV1GroupRoutes(builder);

    builder.defaultHandlers(HttpHandlers.notFound());
    facet.configure(builder.create());
    return facet;
  }

  /**
   * The with-token matchers are registered ahead of the plain ones for both modules and providers.
   * Where a path could fit both forms, the router meets the earlier route first, so moving these
   * calls can change which route serves a request.
   */
  private void addV1GroupRoutes(Router.Builder builder) {
    addResourceRoutes(builder);
    addModuleRoutesWithToken(builder);
    addProviderRoutesWithToken(builder);
    addModuleRoutes(builder);
    addProviderRoutes(builder);
  }

  /**
   * Serves the registry discovery document at the fixed path /.well-known/terraform.json, with the
   * asset kind set to WELL_KNOWN.
   */
  private void addResourceRoutes(final Router.Builder router) {
    router.route(
        route(new TokenMatcher("/.well-known/terraform.json"), AssetKind.WELL_KNOWN).create());
  }

  private void addModuleRoutes(final Router.Builder router) {
    String baseUrl = "/v1/modules";
    router.route(
        route(TerraformPaths.getModuleMatcher(baseUrl), AssetKind.MODULE_METADATA).create()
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
   * The provider matcher and the provider metadata matcher both map to PROVIDER_METADATA, so later
   * handlers see either path as the same asset kind.
   */
  private void addProviderRoutes(final Router.Builder router) {
    String baseUrl = "/v1/providers";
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
        route(TerraformPaths.getProviderMatcher(baseUrl), AssetKind.PROVIDER_METADATA).create()
    );
    router.route(
        route(TerraformPaths.getProviderVersionsMatcher(baseUrl), AssetKind.PROVIDER_VERSIONS).create()
    );
    router.route(
        route(TerraformPaths.getProviderMetadataMatcher(baseUrl), AssetKind.PROVIDER_METADATA).create()
    );
  }

  private void addModuleRoutesWithToken(final Router.Builder router) {
    String baseUrl = "/v1/modules";
    router.route(
        route(TerraformPaths.getModuleMatcherWithToken(baseUrl), AssetKind.MODULE_METADATA).create()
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
        route(TerraformPaths.getProviderMatcherWithToken(baseUrl), AssetKind.PROVIDER_METADATA).create()
    );
    router.route(
        route(TerraformPaths.getProviderVersionsMatcherWithToken(baseUrl), AssetKind.PROVIDER_VERSIONS).create()
    );
    router.route(
        route(TerraformPaths.getProviderMetadataMatcherWithToken(baseUrl), AssetKind.PROVIDER_METADATA).create()
    );
  }

  /**
   * Handlers are chained in the order added: timing, optional analytics, authentication, security,
   * routing rules, asset kind tagging, exception handling, the content and download handlers, and
   * last groupHandler. authenticationHandler.get() is called once for each route built, not once
   * per request.
   */
  private Route.Builder route(final Matcher matcher, final AssetKind assetKind) {
    return new Route.Builder().matcher(withAllowedMethods(matcher, "GET"))
        .handler(timingHandler)
        // without an analytics handler the request simply proceeds down the chain
        .handler(terraformGroupDeployAnalyticsHandler != null ? terraformGroupDeployAnalyticsHandler : Context::proceed)
        .handler(authenticationHandler.get())
        .handler(securityHandler)
        .handler(routingRuleHandler)
        .handler(assetKindHandler(assetKind))
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(groupHandler);
  }

  /**
   * Joins the path matcher and an ActionMatcher with a logical AND, so a route matches only when
   * both the path and the HTTP method fit. route passes only "GET", so any other method on a valid
   * path matches no route.
   */
  protected Matcher withAllowedMethods(final Matcher matcher, String... allowedMethods) {
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods));
  }
}
