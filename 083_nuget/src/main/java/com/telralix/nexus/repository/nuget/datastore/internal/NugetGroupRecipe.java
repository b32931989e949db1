/*
 * Builds NuGet group repositories. apply attaches the group, version-check, V3 merge and search
 * facets plus the shared content, browse and view facets. configure then routes each request to a
 * handler picked by its path. Each V3 route first passes the V3 version check, then tags the
 * request with an AssetKind and a NugetServiceType, and ends in the handler that asks the members.
 * The tagging handlers must run before the final handler because they are what tell it which
 * member service to query. V2 requests take the V2 version check instead and end in the group
 * handler, or in the anonymous metadata handler for the service document. Paths that match no
 * route get 404.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.internal.NugetGroupFacet;
import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionCheckFacetImpl;
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionHandler.NugetGroupVersionV2Handler;
import com.telralix.nexus.repository.nuget.internal.NugetGroupVersionHandler.NugetGroupVersionV3Handler;
import com.telralix.nexus.repository.nuget.internal.NugetSimpleHandlers;
import com.telralix.nexus.repository.nuget.internal.NugetV2AnonymousMetadataHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants;
import com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupPackageVersionsHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationIndexFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationLeafFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupRegistrationPageFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupSearchFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupSearchHandler;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupServiceIndexFacetImpl;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3GroupServiceIndexHandler;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.PackageBaseAddress;

import jakarta.inject.Provider;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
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
 * Recipe for NuGet group repositories. V3 requests go to each member at the path of the same service in the
 * member's service index: package versions, registrations and search answers are merged, a package or manifest is
 * the first member's that has it. V2 requests get the first member's answer, its links pointing at the group. A
 * group whose proxies speak only one protocol version refuses the other.
 */
@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(NugetGroupRecipe.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetGroupRecipe
    extends NugetRecipeSupport
{
  /**
   * Name under which this recipe is registered and looked up.
   */
  public static final String NAME = "nuget-group";

  /**
   * The registration service members are asked at: the one of SemVer 2.0.0 packages.
   */
  private static final NugetServiceType REGISTRATIONS =
      new NugetServiceType("RegistrationsBaseUrl/3.6.0", NugetRouteConstants.REGISTRATION_NXRM_PATH);

  /**
   * The facet providers are asked once per apply call, so each group repository gets the facet
   * instances handed out by its own get() calls.
   */
  private final Provider<NugetGroupFacet> groupFacet;

  private final Provider<NugetGroupVersionCheckFacetImpl> versionCheckFacet;

  private final Provider<NugetV3GroupServiceIndexFacetImpl> serviceIndexFacet;

  private final Provider<NugetV3GroupRegistrationIndexFacet> registrationIndexFacet;

  private final Provider<NugetV3GroupRegistrationPageFacet> registrationPageFacet;

  private final Provider<NugetV3GroupRegistrationLeafFacet> registrationLeafFacet;

  private final Provider<NugetV3GroupSearchFacet> searchGroupFacet;

  /**
   * The version handlers are shared by all routes. The V2 one is placed first on every V2 route
   * and the V3 one first on every V3 route, so the protocol check comes before any other work.
   */
  private final NugetGroupVersionV2Handler versionV2Handler;

  private final NugetGroupVersionV3Handler versionV3Handler;

  private final NugetV3GroupServiceIndexHandler serviceIndexHandler;

  private final NugetV3GroupPackageVersionsHandler packageVersionsHandler;

  /**
   * Serves both .nupkg content and .nuspec manifests by taking the first member that has them,
   * unlike the merging handlers.
   */
  private final NugetV3GroupHandler firstMemberHandler;

  private final NugetV3GroupRegistrationHandler registrationHandler;

  private final NugetV3GroupSearchHandler searchHandler;

  private final NugetV2AnonymousMetadataHandler anonymousMetadataHandler;

  private final NugetGroupHandler groupHandler;

  /**
   * Every collaborator is required: checkNotNull makes construction fail at once on a null instead
   * of failing later in apply or configure.
   */
  @Autowired
  public NugetGroupRecipe(
      @Qualifier("group") final Type type,
      @Qualifier("nuget") final Format format,
      final Provider<NugetGroupFacet> groupFacet,
      final Provider<NugetGroupVersionCheckFacetImpl> versionCheckFacet,
      final Provider<NugetV3GroupServiceIndexFacetImpl> serviceIndexFacet,
      final Provider<NugetV3GroupRegistrationIndexFacet> registrationIndexFacet,
      final Provider<NugetV3GroupRegistrationPageFacet> registrationPageFacet,
      final Provider<NugetV3GroupRegistrationLeafFacet> registrationLeafFacet,
      final Provider<NugetV3GroupSearchFacet> searchGroupFacet,
      final NugetGroupVersionV2Handler versionV2Handler,
      final NugetGroupVersionV3Handler versionV3Handler,
      final NugetV3GroupServiceIndexHandler serviceIndexHandler,
      final NugetV3GroupPackageVersionsHandler packageVersionsHandler,
      final NugetV3GroupHandler firstMemberHandler,
      final NugetV3GroupRegistrationHandler registrationHandler,
      final NugetV3GroupSearchHandler searchHandler,
      final NugetV2AnonymousMetadataHandler anonymousMetadataHandler,
      final NugetGroupHandler groupHandler)
  {
    super(type, format);
    this.groupFacet = checkNotNull(groupFacet);
    this.versionCheckFacet = checkNotNull(versionCheckFacet);
    this.serviceIndexFacet = checkNotNull(serviceIndexFacet);
    this.registrationIndexFacet = checkNotNull(registrationIndexFacet);
    this.registrationPageFacet = checkNotNull(registrationPageFacet);
    this.registrationLeafFacet = checkNotNull(registrationLeafFacet);
    this.searchGroupFacet = checkNotNull(searchGroupFacet);
    this.versionV2Handler = checkNotNull(versionV2Handler);
    this.versionV3Handler = checkNotNull(versionV3Handler);
    this.serviceIndexHandler = checkNotNull(serviceIndexHandler);
    this.packageVersionsHandler = checkNotNull(packageVersionsHandler);
    this.firstMemberHandler = checkNotNull(firstMemberHandler);
    this.registrationHandler = checkNotNull(registrationHandler);
    this.searchHandler = checkNotNull(searchHandler);
    this.anonymousMetadataHandler = checkNotNull(anonymousMetadataHandler);
    this.groupHandler = checkNotNull(groupHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // Unlike the proxy recipe, no HTTP client or proxy facet is attached, because a group answers
    // from its members rather than from a remote.
    repository.attach(securityFacet.get());
    repository.attach(groupFacet.get());
    repository.attach(versionCheckFacet.get());
    repository.attach(serviceIndexFacet.get());
    repository.attach(registrationIndexFacet.get());
    repository.attach(registrationPageFacet.get());
    repository.attach(registrationLeafFacet.get());
    repository.attach(searchGroupFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(browseFacet.get());
    // The view facet goes last, configured with the router built below.
    repository.attach(configure(viewFacet.get()));
  }

  @Override
  protected Facet configure(final ConfigurableViewFacet facet) {
    // Routes are added in order and a request takes the first route that matches, so more specific
    // matchers come before catch-all ones.
    Router.Builder router = new Router.Builder();

    // V3
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(NugetMetadataMatcher.serviceIndexMatcher(), "GET", "HEAD"))
        .handler(versionV3Handler)
        .handler(serviceIndexHandler)
        .create());
    // Package versions, content and manifests are all tagged with the members' package base
    // address service, so the final handler asks each member under that service's path.
    addV3Route(router, NugetRouteConstants.getVersionsMatcher(CONTENT_NXRM_PATH), PackageBaseAddress.PACKAGE_BASE_ADDRESS,
        AssetKind.PACKAGE_VERSIONS, packageVersionsHandler);
    addV3Route(router, NugetRouteConstants.getContentMatcher(CONTENT_NXRM_PATH), PackageBaseAddress.PACKAGE_BASE_ADDRESS,
        AssetKind.CONTENT, firstMemberHandler);
    addV3Route(router, NugetRouteConstants.getManifestMatcher(CONTENT_NXRM_PATH), PackageBaseAddress.PACKAGE_BASE_ADDRESS,
        AssetKind.CONTENT, firstMemberHandler);
    // Registration index and leaf requests are both tagged with REGISTRATIONS and merged by the
    // same handler. They differ only in the AssetKind set for the request.
    addV3Route(router, NugetMetadataMatcher.indexMatcher(), REGISTRATIONS, AssetKind.REGISTRATION_INDEX,
        registrationHandler);
    addV3Route(router, NugetMetadataMatcher.leafMatcher(), REGISTRATIONS, AssetKind.REGISTRATION_LEAF,
        registrationHandler);
    // every search service of the group is each member's "SearchQueryService"
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(new TokenMatcher(NugetRouteConstants.SEARCH_ROUTE_TOKEN_PATTERN), "GET"))
        .handler(versionV3Handler)
        .handler(NugetSimpleHandlers.assetKindHandler(AssetKind.SEARCH))
        .handler(context -> {
          // The service type is built per request because the search path varies. Its path is the
          // request's own path, so each member is asked at the matching path of its search
          // service.
          context.getAttributes().set(NugetServiceType.class, new NugetServiceType(
              NugetServiceConstants.SEARCH_RESOURCE_NAME, context.getRequest().getPath()));
          return context.proceed();
        })
        .handler(searchHandler)
        .create());

    // V2
    router.route(new Route.Builder()
        .matcher(LogicMatchers.or(new LiteralMatcher("/"), new LiteralMatcher("/$metadata")))
        .handler(versionV2Handler)
        .handler(anonymousMetadataHandler)
        .create());
    // Catches the V2 feed operations and package downloads. For example "/Search()/$count" gives
    // operation "Search" with parens "()", and "/FindPackagesById" gives an empty parens token.
    // The deprecated-request evaluation runs before the group handler forwards to members.
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(LogicMatchers.or(
            new TokenMatcher("/{operation:[^/()]+}{parens:\\Q()\\E|}/$count"),
            new TokenMatcher("/{operation:[^/()]+}{parens:\\Q()\\E|}"),
            new TokenMatcher("/Packages(Id='{id}',Version='{version}')"),
            new TokenMatcher("/package-versions/{id}"),
            new TokenMatcher("/{id}/{version}")), "GET", "HEAD"))
        .handler(versionV2Handler)
        .handler(evaluateDeprecatedRequestHandler)
        .handler(groupHandler)
        .create());

    // Any request that no route above matches gets 404.
    router.defaultHandlers(HttpHandlers.notFound());
    facet.configure(router.create());
    return facet;
  }

  /**
   * Wraps one V3 path with the standard handlers, GET/HEAD only, the V3 check, and the kind and
   * service tags. The given handler runs last.
   */
  private void addV3Route(final Router.Builder router, final Matcher matcher, final NugetServiceType serviceType,
                          final AssetKind assetKind, final Handler handler)
  {
    router.route(addStandardHandlers(new Route.Builder())
        .matcher(withAllowedMethods(matcher, "GET", "HEAD"))
        .handler(versionV3Handler)
        .handler(NugetSimpleHandlers.assetKindHandler(assetKind))
        .handler(context -> {
          // The service type is fixed when the route is built, unlike search, because these paths
          // always belong to one member service.
          context.getAttributes().set(NugetServiceType.class, serviceType);
          return context.proceed();
        })
        .handler(handler)
        .create());
  }
}
