/*
 * Builds hosted Terraform repositories: apply attaches the repository's facets, including a view
 * facet whose router is assembled by configure. Read routes answer GET and HEAD for the well-known
 * document, module paths and provider paths, each with and without a leading token segment. They
 * all share one handler chain built by route or routeWithCustomHandler. That chain ends in
 * terraformHostedDownloadHandler, except for module metadata, which ends in
 * hostedModuleMetadataHandler. Two PUT routes accept module and provider uploads. A final route
 * matching every request sends whatever is left to terraformHostedHandler. The Nexus router
 * dispatches each request to the first route, in the order added, whose matcher accepts it.
 */
package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformPaths;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformHostedFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformSigningFacet;
import com.telralix.nexus.repository.terraform.internal.proxy.TerraformAuthenticationHandler;
import com.telralix.nexus.repository.terraform.internal.recipe.TerraformRecipeSupport;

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
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.AlwaysMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "2.2")
@Component
@Qualifier("terraform-hosted")
@Singleton
public class TerraformHostedRecipe extends TerraformRecipeSupport {

    /**
     * Facets are held as Providers, so each apply call obtains them through get() instead of
     * sharing one stored instance.
     */
    private final Provider<HttpClientFacet> httpClientFacet;
    private final NegativeCacheHandler negativeCacheHandler;
    private final Provider<NegativeCacheFacet> negativeCacheFacet;
    private final Provider<TerraformAuthenticationHandler> authenticationHandler;
    private final Provider<TerraformHostedFacet> terraformHostedFacet;
    private final Provider<TerraformSigningFacet> terraformSigningFacet;

    /**
     * Handler instances are shared by every route that lists them and so by every request on this
     * repository.
     */
    private final TerraformHostedHandler terraformHostedHandler;
    private final TerraformHostedDownloadHandler terraformHostedDownloadHandler;
    private final TerraformProviderUploadHandler providerUploadHandler;
    private final RoutingRuleHandler routingRuleHandler;
    private final TerraformHostedModuleMetadataHandler hostedModuleMetadataHandler;

    @Inject
    protected TerraformHostedRecipe(@Qualifier("hosted") final Type type,
                                    @Qualifier("terraform") final Format format,
                                    final Provider<HttpClientFacet> httpClientFacet,
                                    final NegativeCacheHandler negativeCacheHandler,
                                    final Provider<NegativeCacheFacet> negativeCacheFacet,
                                    final Provider<TerraformAuthenticationHandler> authenticationHandler,
                                    final Provider<TerraformHostedFacet> terraformHostedFacet,
                                    final Provider<TerraformSigningFacet> terraformSigningFacet,
                                    final TerraformHostedHandler terraformHostedHandler,
                                    final TerraformHostedDownloadHandler terraformHostedDownloadHandler,
                                    final TerraformProviderUploadHandler providerUploadHandler,
                                    final RoutingRuleHandler routingRuleHandler,
                                    final TerraformHostedModuleMetadataHandler hostedModuleMetadataHandler) {
        super(type, format);
        this.httpClientFacet = httpClientFacet;
        this.negativeCacheHandler = negativeCacheHandler;
        this.negativeCacheFacet = negativeCacheFacet;
        this.authenticationHandler = authenticationHandler;
        this.terraformHostedFacet = terraformHostedFacet;
        this.terraformSigningFacet = terraformSigningFacet;
        // Only the handler arguments are checked for null; the Providers and negativeCacheHandler
        // are stored as given and would fail only when used.
        this.terraformHostedHandler = Preconditions.checkNotNull(terraformHostedHandler);
        this.terraformHostedDownloadHandler = Preconditions.checkNotNull(terraformHostedDownloadHandler);
        this.providerUploadHandler = Preconditions.checkNotNull(providerUploadHandler);
        this.routingRuleHandler = Preconditions.checkNotNull(routingRuleHandler);
        this.hostedModuleMetadataHandler = Preconditions.checkNotNull(hostedModuleMetadataHandler);
    }

    @Override
    public void apply(@Nonnull final Repository repository) throws Exception {
        // securityFacet, viewFacet, contentFacet and the other facets not declared here come from
        // TerraformRecipeSupport; the view facet is configured with its router before it is
        // attached.
        repository.attach(securityFacet.get());
        repository.attach(configure(viewFacet.get()));
        repository.attach(httpClientFacet.get());
        repository.attach(negativeCacheFacet.get());
        repository.attach(terraformHostedFacet.get());
        repository.attach(terraformSigningFacet.get());
        repository.attach(contentFacet.get());
        repository.attach(maintenanceFacet.get());
        repository.attach(browseNodeCleanupFacet.get());
        repository.attach(browseFacet.get());
        repository.attach(searchFacet.get());
    }

    private ViewFacet configure(final ConfigurableViewFacet facet) {
        Router.Builder builder = new Router.Builder();

        // Routes are checked in this order, so the GET/HEAD read routes are tried before the PUT
        // routes and the catch-all; the method matchers keep reads and uploads apart regardless.
        addBrowseUnsupportedRoute(builder);
        addResourceRoutes(builder);
        addModuleRoutes(builder);
        addProviderRoutes(builder);
        // The token variants are added after the plain ones, so a path that fits both shapes is
        // served by the plain route.
        addModuleRoutesWithToken(builder);
        addProviderRoutesWithToken(builder);

        // Upload chain: unlike the read chain, it has no authenticationHandler,
        // routingRuleHandler, negativeCacheHandler or lastDownloadedHandler, and exceptionHandler
        // runs before the uploading handler.
        builder.route(moduleUploadMatcher()
                .handler(timingHandler)
                .handler(securityHandler)
                .handler(exceptionHandler)
                .handler(handlerContributor)
                .handler(conditionalRequestHandler)
                .handler(contentHeadersHandler)
                .handler(terraformHostedHandler)
                .create());

        // Same chain as module upload plus partialFetchHandler, ending in the provider upload
        // handler.
        builder.route(providerUploadMatcher()
                .handler(timingHandler)
                .handler(securityHandler)
                .handler(exceptionHandler)
                .handler(handlerContributor)
                .handler(conditionalRequestHandler)
                .handler(partialFetchHandler)
                .handler(contentHeadersHandler)
                .handler(providerUploadHandler)
                .create());

        // Matches every request no earlier route took, for example a DELETE or a PUT whose path
        // fits neither upload pattern; terraformHostedHandler then answers 400 for a missing or
        // empty body or a path its parser cannot read.
        builder.route(new Route.Builder()
                .matcher(new AlwaysMatcher())
                .handler(timingHandler)
                .handler(securityHandler)
                .handler(exceptionHandler)
                .handler(handlerContributor)
                .handler(conditionalRequestHandler)
                .handler(contentHeadersHandler)
                .handler(terraformHostedHandler)
                .create());

        builder.defaultHandlers(HttpHandlers.notFound());
        // The finished router is installed before apply attaches the facet, so requests never see
        // a view facet without routes.
        facet.configure(builder.create());
        return facet;
    }

    /**
     * Requires PUT and the six-segment module path, e.g. PUT
     * /v1/modules/acme/vpc/aws/1.2.0/vpc.zip, whose last segment becomes {filename}.
     */
    private static Route.Builder moduleUploadMatcher() {
        return new Route.Builder().matcher(
                LogicMatchers.and(
                        new ActionMatcher("PUT"),
                        new TokenMatcher("/v1/modules/{namespace}/{name}/{provider}/{version}/{filename}")
                ));
    }

    /**
     * Requires PUT on a provider path such as /v1/providers/acme/dns/2.0.0/download/linux/amd64,
     * binding namespace, type, version, os and arch.
     */
    private static Route.Builder providerUploadMatcher() {
        return new Route.Builder().matcher(
                LogicMatchers.and(
                        new ActionMatcher("PUT"),
                        new TokenMatcher("/v1/providers/{namespace}/{type}/{version}/download/{os}/{arch}")
                ));
    }

    private void addV1ProxyRoutes(Router.Builder router) {
        addResourceRoutes(router);
        addModuleRoutesWithToken(router);
        addProviderRoutesWithToken(router);
        addModuleRoutes(router);
        addProviderRoutes(router);
    }

    /**
     * Serves the /.well-known/terraform.json discovery document through the normal read chain.
     */
    private void addResourceRoutes(Router.Builder router) {
        router.route(
            route(new TokenMatcher("/.well-known/terraform.json"), AssetKind.WELL_KNOWN).create());
    }

    private void addModuleRoutes(Router.Builder router) {
        // Module metadata is the one module route that ends in hostedModuleMetadataHandler, so the
        // download answer is computed per request instead of being read as stored content.
        router.route(routeWithCustomHandler(TerraformPaths.getModuleMatcher("/v1/modules"), AssetKind.MODULE_METADATA, hostedModuleMetadataHandler).create());
        // Uses this class's own versions matcher, which also accepts an optional .json suffix.
        router.route(route(getModuleVersionsMatcher("/v1/modules"), AssetKind.MODULE_VERSIONS).create());
        router.route(route(TerraformPaths.getModuleVersionMetadataMatcher("/v1/modules"), AssetKind.MODULE_VERSION)
            .create());
        router.route(
            route(TerraformPaths.getModuleByFileNameMatcher("/v1/modules"), AssetKind.MODULE_PACKAGE)
                .create());
    }

    /**
     * Two routes below share AssetKind.PROVIDER_METADATA with different matchers; whichever
     * accepts the path first, in this order, serves it.
     */
    private void addProviderRoutes(Router.Builder router) {
        router.route(
            route(TerraformPaths.getProviderShasumsSignatureMatcher("/v1/providers"),
                AssetKind.PROVIDER_SHA256_SIG).create());

        router.route(
            route(TerraformPaths.getProviderShasumsMatcher("/v1/providers"), AssetKind.PROVIDER_SHA256)
                .create());

        router.route(
            route(TerraformPaths.getProviderPackageMatcher("/v1/providers"), AssetKind.PROVIDER_PACKAGE)
                .create());

        router.route(
            route(TerraformPaths.getProviderMatcher("/v1/providers"), AssetKind.PROVIDER_METADATA)
                .create());

        router.route(
            route(TerraformPaths.getProviderVersionsMatcher("/v1/providers"), AssetKind.PROVIDER_VERSIONS)
                .create());

        router.route(
            route(TerraformPaths.getProviderMetadataMatcher("/v1/providers"), AssetKind.PROVIDER_METADATA)
                .create());
    }

    /**
     * Mirrors addModuleRoutes with the same asset kinds and handlers, but every matcher expects a
     * token segment after /v1/modules.
     */
    private void addModuleRoutesWithToken(Router.Builder router) {
        router.route(routeWithCustomHandler(TerraformPaths.getModuleMatcherWithToken("/v1/modules"), AssetKind.MODULE_METADATA, hostedModuleMetadataHandler).create());
        router.route(route(getModuleVersionsMatcherWithToken("/v1/modules"), AssetKind.MODULE_VERSIONS).create());
        router.route(
            route(TerraformPaths.getModuleVersionMetadataMatcherWithToken("/v1/modules"),
                AssetKind.MODULE_VERSION).create());
        router.route(
            route(TerraformPaths.getModuleByFileNameMatcherWithToken("/v1/modules"),
                AssetKind.MODULE_PACKAGE).create());
    }

    /**
     * Mirrors addProviderRoutes with token-aware matchers and the same asset kinds in the same
     * order.
     */
    private void addProviderRoutesWithToken(Router.Builder router) {
        router.route(
            route(TerraformPaths.getProviderShasumsSignatureMatcherWithToken("/v1/providers"),
                AssetKind.PROVIDER_SHA256_SIG).create());

        router.route(
            route(TerraformPaths.getProviderShasumsMatcherWithToken("/v1/providers"),
                AssetKind.PROVIDER_SHA256)
                .create());

        router.route(
            route(TerraformPaths.getProviderPackageMatcherWithToken("/v1/providers"),
                AssetKind.PROVIDER_PACKAGE)
                .create());

        router.route(
            route(TerraformPaths.getProviderMatcherWithToken("/v1/providers"), AssetKind.PROVIDER_METADATA)
                .create());

        router.route(
            route(TerraformPaths.getProviderVersionsMatcherWithToken("/v1/providers"),
                AssetKind.PROVIDER_VERSIONS)
                .create());

        router.route(
            route(TerraformPaths.getProviderMetadataMatcherWithToken("/v1/providers"),
                AssetKind.PROVIDER_METADATA)
                .create());
    }

    /**
     * Read chain: timing, then authentication and security before anything touches content;
     * assetKindHandler tags the request before the content handlers run; the final handler serves
     * the stored asset. authenticationHandler.get() is called each time a route is built.
     */
    private Route.Builder route(final Matcher matcher, final AssetKind assetKind) {
        return new Route.Builder().matcher(withAllowedMethods(matcher, "GET", "HEAD"))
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
                .handler(terraformHostedDownloadHandler);
    }

    /**
     * Same chain as route, except that the last handler is supplied by the caller; used for module
     * metadata.
     */
    private Route.Builder routeWithCustomHandler(final Matcher matcher, final AssetKind assetKind, final Handler customHandler) {
        return new Route.Builder().matcher(withAllowedMethods(matcher, "GET", "HEAD"))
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
     * Combines the path matcher with the HTTP method, so GET or HEAD on a matching path passes,
     * while a PUT on the same path falls through to later routes.
     */
    protected Matcher withAllowedMethods(final Matcher matcher, final String... allowedMethods) {
        return LogicMatchers.and(matcher, new ActionMatcher(allowedMethods));
    }

    public static Matcher getModuleVersionsMatcher(String contentPathPrefix) {
        // The optional extension token lets both /v1/modules/acme/vpc/aws/versions and
        // .../versions.json match.
        return new TokenMatcher(contentPathPrefix + "/{namespace}/{name}/{provider}/versions{extension:(\\.json)?}");
    }

    public static Matcher getModuleVersionsMatcherWithToken(String contentPathPrefix) {
        // Same as the plain versions matcher with a {token} segment before namespace, e.g.
        // /v1/modules/abc/acme/vpc/aws/versions.
        return new TokenMatcher(
            contentPathPrefix + "/{token}/{namespace}/{name}/{provider}/versions{extension:(\\.json)?}");
    }
}
