/*
 * Defines Go hosted repositories. apply attaches the security, view, content, browse, maintenance
 * and search facets, each obtained from its provider when apply runs. Before it is attached, the
 * view facet is given a router with a single route. That route takes GET or HEAD requests for the
 * module list, the versioned .info, .mod or .zip files, and @latest, and sends them through a
 * fixed handler chain that ends in GoHostedHandler. Every other request gets the default not-found
 * handler. The handler instances are injected once and are reused by the route.
 */
package com.telralix.nexus.repository.golang.datastore.internal.hosted;

import com.telralix.nexus.repository.golang.datastore.GoContentFacet;
import com.telralix.nexus.repository.golang.internal.GoFormat;
import com.telralix.nexus.repository.golang.internal.GoSecurityFacet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;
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

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Go hosted repositories: their content comes in by import (see GolangUploadHandler) and is read by the Go module
 * proxy protocol, GET and HEAD of "/{module}/@v/list", "/{module}/@v/{version}.info|.mod|.zip" and
 * "/{module}/@latest".
 */
@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(GoHostedRecipe.NAME)
@Singleton
public class GoHostedRecipe
    extends RecipeSupport
{
  /**
   * Qualifier under which this recipe bean is registered.
   */
  public static final String NAME = "go-hosted";

  /**
   * Facets are held as providers and resolved inside apply, so each call takes its facet instances
   * from the container at that moment rather than at construction.
   */
  private final Provider<GoSecurityFacet> securityFacet;

  private final Provider<ConfigurableViewFacet> viewFacet;

  private final Provider<GoContentFacet> contentFacet;

  private final Provider<BrowseFacet> browseFacet;

  private final Provider<SingleAssetMaintenanceFacet> maintenanceFacet;

  private final Provider<SearchFacet> searchFacet;

  /**
   * The handler instances are injected once and placed in the route built by configure.
   */
  private final TimingHandler timingHandler;

  private final SecurityHandler securityHandler;

  private final ExceptionHandler exceptionHandler;

  private final HandlerContributor handlerContributor;

  private final ConditionalRequestHandler conditionalRequestHandler;

  private final ContentHeadersHandler contentHeadersHandler;

  private final LastDownloadedHandler lastDownloadedHandler;

  private final GoHostedHandler hostedHandler;

  /**
   * The type is the one qualified "hosted" and the format the one qualified by the Go format name.
   * Every other argument is checked for null, so a missing binding fails here rather than later in
   * apply.
   */
  @Inject
  public GoHostedRecipe(
      @Qualifier("hosted") final Type type,
      @Qualifier(GoFormat.NAME) final Format format,
      final Provider<GoSecurityFacet> securityFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final Provider<GoContentFacet> contentFacet,
      final Provider<BrowseFacet> browseFacet,
      final Provider<SingleAssetMaintenanceFacet> maintenanceFacet,
      final Provider<SearchFacet> searchFacet,
      final TimingHandler timingHandler,
      final SecurityHandler securityHandler,
      final ExceptionHandler exceptionHandler,
      final HandlerContributor handlerContributor,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final LastDownloadedHandler lastDownloadedHandler,
      final GoHostedHandler hostedHandler)
  {
    super(type, format);
    this.securityFacet = checkNotNull(securityFacet);
    this.viewFacet = checkNotNull(viewFacet);
    this.contentFacet = checkNotNull(contentFacet);
    this.browseFacet = checkNotNull(browseFacet);
    this.maintenanceFacet = checkNotNull(maintenanceFacet);
    this.searchFacet = checkNotNull(searchFacet);
    this.timingHandler = checkNotNull(timingHandler);
    this.securityHandler = checkNotNull(securityHandler);
    this.exceptionHandler = checkNotNull(exceptionHandler);
    this.handlerContributor = checkNotNull(handlerContributor);
    this.conditionalRequestHandler = checkNotNull(conditionalRequestHandler);
    this.contentHeadersHandler = checkNotNull(contentHeadersHandler);
    this.lastDownloadedHandler = checkNotNull(lastDownloadedHandler);
    this.hostedHandler = checkNotNull(hostedHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // The view facet is configured with its router before it is attached. The facets are attached
    // in the order they are listed.
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(contentFacet.get());
    repository.attach(browseFacet.get());
    repository.attach(maintenanceFacet.get());
    repository.attach(searchFacet.get());
  }

  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();
    // The handlers are added in this order, so security comes before the content handlers and
    // hostedHandler, the last one, produces the response.
    builder.route(new Route.Builder()
        .matcher(LogicMatchers.and(new ActionMatcher("GET", "HEAD"), LogicMatchers.or(
            new TokenMatcher("/{module:.+}/@v/list"),
            new TokenMatcher("/{module:.+}/@v/{version:[^/]+}.{extension:info|mod|zip}"),
            new TokenMatcher("/{module:.+}/@latest"))))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(exceptionHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(hostedHandler)
        .create());
    // A request that matches no route, such as /host/mod/@v/ or a DELETE, is answered with
    // not-found.
    builder.defaultHandlers(HttpHandlers.notFound());
    facet.configure(builder.create());
    return facet;
  }
}
