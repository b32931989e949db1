/*
 * Builds cargo group repositories: apply attaches the security, view, group, content and browse
 * facets, and configure gives the view facet its router. Three routes cover the registry config
 * file, crate downloads and index manifests. Each route runs the shared timing, security,
 * exception and contributor handlers before its own group handler. Requests that match no route
 * get a bad-request response. The base class's injected handler and facet fields must already be
 * set when apply runs.
 */
package com.telralix.nexus.repository.cargo.internal.recipe;

import com.telralix.nexus.repository.cargo.internal.group.CargoGroupFacet;
import com.telralix.nexus.repository.cargo.internal.group.CargoGroupHandler;
import com.telralix.nexus.repository.cargo.internal.group.CargoGroupManifiestHandler;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpHandlers;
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
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@AvailabilityVersion(from = "2.2")
@Singleton
@Qualifier(CargoGroupRecipe.NAME)
@Component
public class CargoGroupRecipe
    extends CargoRecipeSupport
{
  public static final String NAME = "cargo-group";

  private final Provider<CargoGroupFacet> cargoGroupFacetProvider;

  private final GroupHandler groupHandler;

  private final CargoGroupHandler cargoGroupHandler;

  private final CargoGroupManifiestHandler cargoGroupManifiestHandler;

  @Inject
  public CargoGroupRecipe(@Qualifier("group") final Type type, @Qualifier("cargo") final Format format,
                          final Provider<CargoGroupFacet> cargoGroupFacetProvider, final GroupHandler groupHandler,
                          final CargoGroupHandler cargoGroupHandler, final CargoGroupManifiestHandler cargoGroupManifiestHandler)
  {
    super(type, format);
    this.cargoGroupFacetProvider = checkNotNull(cargoGroupFacetProvider);
    this.groupHandler = checkNotNull(groupHandler);
    this.cargoGroupHandler = checkNotNull(cargoGroupHandler);
    this.cargoGroupManifiestHandler = checkNotNull(cargoGroupManifiestHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    // configure builds the router into the facet it is given and returns that same instance, which
    // is then attached.
    repository.attach(configure(viewFacet.get()));
    repository.attach(cargoGroupFacetProvider.get());
    repository.attach(contentFacet.get());
    repository.attach(browseFacet.get());
  }

  private ViewFacet configure(final ConfigurableViewFacet viewFacet) {
    Router.Builder builder = new Router.Builder();

    // Only GET is accepted here. A PUT to /config.json matches no route, because the manifest
    // route also needs GET and at least two segments, so it gets a bad request.
    addRoute(builder, LogicMatchers.and(new ActionMatcher("GET"), new TokenMatcher("/config.json")), cargoGroupHandler);

    // Downloads accept PUT as well as GET, and both go to the generic group handler rather than a
    // cargo-specific one.
    addRoute(builder, LogicMatchers.and(LogicMatchers.or(new ActionMatcher("PUT"), new ActionMatcher("GET")),
        new TokenMatcher("/crates/{name:.+}/{version:.+}/download")), groupHandler);

    // Matches any GET whose path has two or more segments, so it would also match download URLs;
    // it is added after the download route so that route is checked first.
    addRoute(builder, LogicMatchers.and(new ActionMatcher("GET"), new TokenMatcher("/{path:.+}/{name:.+}")),
        cargoGroupManifiestHandler);
    builder.defaultHandlers(HttpHandlers.badRequest());
    viewFacet.configure(builder.create());
    return viewFacet;
  }

  /**
   * Each handler passes control on with proceed, so timing wraps the whole request and security
   * runs before the terminal handler. These group routes never set an AssetKind attribute.
   */
  private void addRoute(final Router.Builder builder, final Matcher matcher, final Handler handler) {
    builder
        .route(new Route.Builder()
            .matcher(matcher)
            .handler(timingHandler)
            .handler(securityHandler)
            .handler(exceptionHandler)
            .handler(handlerContributor)
            .handler(handler)
            .create());
  }
}
