/*
 * Builds cargo hosted repositories: apply attaches the security, view, content, browse,
 * maintenance and search facets, and configure gives the view facet its router. A GET ending in
 * "/" is forwarded to the index page. Each cargo route tags the request with an AssetKind, then
 * runs one fixed handler chain that ends in the cargo content handler. Requests that match no
 * route get a bad request.
 */
package com.telralix.nexus.repository.cargo.internal.recipe;

import com.telralix.nexus.repository.cargo.internal.AssetKind;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.SuffixMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "2.2")
@Singleton
@Qualifier(CargoHostedRecipe.NAME)
@Component
public class CargoHostedRecipe
    extends CargoRecipeSupport
{
  public static final String NAME = "cargo-hosted";

  @Inject
  public CargoHostedRecipe(@Qualifier("hosted") final Type type, @Qualifier("cargo") final Format format) {
    super(type, format);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(contentFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(searchFacet.get());
  }

  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();

    // Added first, so any GET ending in a slash is forwarded before the cargo patterns are tried.
    // This route carries only timing and the forward handler.
    builder.route(new Route.Builder().matcher(
        LogicMatchers.and(new ActionMatcher("GET"), new SuffixMatcher("/")))
        .handler(timingHandler)
        .handler(indexHtmlForwardHandler).create());

    // These routes use a TokenMatcher alone, with no method check, so a request with any HTTP
    // method on a matching path enters the chain.
    addRoute(builder, new TokenMatcher("/config.json"), AssetKind.CONFIG);
    addRoute(builder, new TokenMatcher("/api/v1/crates/new"), AssetKind.NEW);
    // The name and version patterns are regexes that can span slashes; /a/b/1.0/download binds
    // name to "a/b" and version to "1.0".
    addRoute(builder, new TokenMatcher("/{name:.+}/{version:.+}/download"), AssetKind.CRATE);
    // Yank and unyank share AssetKind.YANK, so later handlers see the same kind for both paths.
    addRoute(builder, new TokenMatcher("/api/v1/crates/{name:.+}/{version:.+}/yank"), AssetKind.YANK);
    addRoute(builder, new TokenMatcher("/api/v1/crates/{name:.+}/{version:.+}/unyank"), AssetKind.YANK);
    // Catch-all for any path with two or more segments; it stays last so the specific routes above
    // match first.
    addRoute(builder, new TokenMatcher("/{path:.+}/{name:.+}"), AssetKind.MANIFEST);

    builder.defaultHandlers(HttpHandlers.badRequest());
    facet.configure(builder.create());

    return facet;
  }

  /**
   * The kind attribute is set right after timing, so it is already present when security and the
   * content-related handlers run.
   */
  private void addRoute(final Router.Builder builder, final Matcher tokenMatcher, final AssetKind assetKind) {
    builder
        .route(new Route.Builder()
            .matcher(tokenMatcher)
            .handler(timingHandler)
            .handler(assetKindHandler(assetKind))
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(conditionalRequestHandler)
            .handler(partialFetchHandler)
            .handler(contentHeadersHandler)
            .handler(lastDownloadedHandler)
            .handler(contentHandler)
            .create());
  }
}
