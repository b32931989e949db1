/*
 * Builds Swift registry group repositories. apply attaches the shared Swift facets plus the group
 * facet, and configure installs a router in which each package route passes the request through a
 * fixed handler chain that ends in the group handler. Package routes accept only GET and the login
 * route accepts only POST; each is matched by combining a path matcher with an HTTP method
 * matcher. The inherited handler and facet fields are filled by method injection in
 * SwiftRecipeSupport, so apply and route building depend on that having run. Spring registers this
 * recipe only when the property nexus.format.swift.group.enabled is "true".
 */
package com.telralix.nexus.repository.swift.internal.recipe;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.SwiftPaths;
import com.telralix.nexus.repository.swift.internal.group.SwiftGroupFacet;
import com.telralix.nexus.repository.swift.internal.group.SwiftGroupHandler;
import com.telralix.nexus.repository.swift.internal.proxy.SwiftLoginHandler;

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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The Recipe for Swift registry group repositories.
 */
@Component
@Qualifier("swift-group")
@Singleton
@AvailabilityVersion(from = "2.2")
@ConditionalOnProperty(name = "nexus.format.swift.group.enabled", havingValue = "true")
public class SwiftGroupRecipe extends SwiftRecipeSupport {
  private final Provider<SwiftGroupFacet> groupFacet;

  private final SwiftGroupHandler groupHandler;

  private final RoutingRuleHandler routingRuleHandler;

  private final Handler swiftGroupDeployAnalyticsHandler;

  private final SwiftLoginHandler loginHandler;

  @Inject
  public SwiftGroupRecipe(
      final @Qualifier("group") Type type,
      final @Qualifier("swift") Format format,
      final Provider<SwiftGroupFacet> groupFacet,
      final SwiftGroupHandler groupHandler,
      final RoutingRuleHandler routingRuleHandler,
      @Nullable @Qualifier("nexus.analytics.swiftGroupDeployHandler") final Handler swiftGroupDeployAnalyticsHandler,
      final SwiftLoginHandler loginHandler) {
    // The remaining required collaborators are checked with checkNotNull, so a missing bean fails
    // here with a NullPointerException rather than later while a request is being routed.
    super(type, format);
    this.groupFacet = Preconditions.checkNotNull(groupFacet);
    this.groupHandler = Preconditions.checkNotNull(groupHandler);
    this.routingRuleHandler = Preconditions.checkNotNull(routingRuleHandler);
    this.swiftGroupDeployAnalyticsHandler = swiftGroupDeployAnalyticsHandler;
    this.loginHandler = Preconditions.checkNotNull(loginHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // The view facet is attached already holding its router, because configure() installs the
    // routes before returning it.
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
   * Configure {@link ViewFacet}.
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    // The routes added here come after the browse-unsupported route, and any request that matches
    // none of them gets the not-found handler set through defaultHandlers.
    Router.Builder builder = new Router.Builder();
    addBrowseUnsupportedRoute(builder);
    addSwiftGroupRoutes(builder);
    builder.defaultHandlers(HttpHandlers.notFound());
    facet.configure(builder.create());
    return facet;
  }

  /**
   * Adds the login route and one GET route per asset kind. The routes differ only in their path
   * matcher and in the AssetKind they store on the context; for example, a manifest request is
   * tagged AssetKind.PACKAGE_MANIFEST for the handlers later in the chain.
   */
  private void addSwiftGroupRoutes(final Router.Builder router) {
    router.route(loginRoute().create());
    router.route(route(SwiftPaths.getIdentifiersMatcher(), AssetKind.IDENTIFIERS).create());
    router.route(route(SwiftPaths.getListPackageVersionsMatcher(), AssetKind.PACKAGE_VERSION_LIST).create());
    router.route(route(SwiftPaths.getPackageMetadataMatcher(), AssetKind.PACKAGE_METADATA).create());
    router.route(route(SwiftPaths.getPackageManifestMatcher(), AssetKind.PACKAGE_MANIFEST).create());
    router.route(route(SwiftPaths.getPackageDownloadMatcher(), AssetKind.PACKAGE_ARCHIVE).create());
  }

  /**
   * Login needs only timing, exception handling and the login handler, so this route skips the
   * security, routing-rule, token and asset-kind steps that package routes run.
   */
  private Route.Builder loginRoute() {
    return new Route.Builder().matcher(withAllowedMethods(SwiftPaths.getLoginMatcher(), "POST"))
        .handler(timingHandler)
        .handler(exceptionHandler)
        .handler(loginHandler);
  }

  /**
   * Handlers run in the order they are added, each passing control on through Context.proceed.
   * Timing therefore covers the whole request, and security and routing rules are applied before
   * the tokens and asset kind are set and before groupHandler at the end is reached.
   */
  private Route.Builder route(final Matcher matcher, final AssetKind assetKind) {
    return new Route.Builder().matcher(withAllowedMethods(matcher, "GET"))
        .handler(timingHandler)
        // analytics handler is optional; without it the request simply proceeds
        .handler(swiftGroupDeployAnalyticsHandler != null ? swiftGroupDeployAnalyticsHandler : (Handler) Context::proceed)
        .handler(securityHandler)
        .handler(routingRuleHandler)
        .handler(tokenExtractorHandler())
        .handler(assetKindHandler(assetKind))
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(groupHandler);
  }

  /**
   * Both conditions must hold, so a request whose path matches but whose method is not allowed,
   * such as a PUT to a manifest path, is not taken by this route and falls to later routes or the
   * not-found default.
   */
  protected Matcher withAllowedMethods(final Matcher matcher, final String... allowedMethods) {
    return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods));
  }
}
