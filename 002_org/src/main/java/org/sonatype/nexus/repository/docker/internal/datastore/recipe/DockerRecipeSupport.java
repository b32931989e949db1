/*
 * Holds the path templates of the Docker registry API and builds routes for the Docker recipes.
 * route() joins an action matcher and a token matcher over one template. It places a fixed chain
 * of handlers ahead of the handlers each route passes in. The handlers and facet providers arrive
 * through injectDependencies after construction, so they are null inside a subclass constructor
 * and usable only once injection has run.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import javax.annotation.Nullable;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerNotFoundHandler;
import org.sonatype.nexus.repository.docker.internal.DockerSecurityFacet;
import org.sonatype.nexus.repository.docker.internal.V2Handlers;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.handlers.ExceptionHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * What the Docker recipes share: the paths of the registry API and the handlers every route of it runs.
 */
public abstract class DockerRecipeSupport
    extends RecipeSupport
{
  protected static final String BASE = "/v2/";

  protected static final String CATALOG = "/v2/_catalog";

  /**
   * The pattern .+ can span slashes, so a multi-segment name such as library/alpine still matches,
   * as in /v2/library/alpine/tags/list.
   */
  protected static final String TAGS_LIST = "/v2/{name:.+}/tags/list";

  protected static final String MANIFEST = "/v2/{name:.+}/manifests/{reference}";

  /**
   * Ends at the slash with no uuid token, which keeps it distinct from UPLOAD, the path of one
   * upload already started.
   */
  protected static final String UPLOADS = "/v2/{name:.+}/blobs/uploads/";

  protected static final String UPLOAD = "/v2/{name:.+}/blobs/uploads/{uuid}";

  protected static final String BLOB = "/v2/{name:.+}/blobs/{digest}";

  protected static final String V1_SEARCH = "/v1/search";

  /**
   * This and the fields below stay null until injectDependencies runs.
   */
  protected Provider<DockerSecurityFacet> securityFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  protected V2Handlers v2Handlers;

  private TimingHandler timingHandler;

  private SecurityHandler securityHandler;

  private ExceptionHandler exceptionHandler;

  private DockerNotFoundHandler notFoundHandler;

  protected DockerRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  /**
   * Method injection runs after the constructor, so subclasses get these dependencies without
   * passing them through their own constructors.
   */
  @Inject
  public void injectDependencies(
      final Provider<DockerSecurityFacet> securityFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final V2Handlers v2Handlers,
      final TimingHandler timingHandler,
      final SecurityHandler securityHandler,
      final ExceptionHandler exceptionHandler,
      final DockerNotFoundHandler notFoundHandler)
  {
    this.securityFacet = securityFacet;
    this.viewFacet = viewFacet;
    this.v2Handlers = v2Handlers;
    this.timingHandler = timingHandler;
    this.securityHandler = securityHandler;
    this.exceptionHandler = exceptionHandler;
    this.notFoundHandler = notFoundHandler;
  }

  /**
   * A route of the actions on the path template: timing, security, the registry's errors, the asset kind (kept
   * for the not-found answers), then the handlers given.
   */
  protected Route route(final String template, @Nullable final AssetKind kind, final String[] actions,
                        final Handler... handlers)
  {
    // The handlers run in the order added: timing first, then security, then the registry error
    // handling, then the exception handler, and only then the asset kind and the route's own
    // handlers. A request that fails security never reaches the route handlers.
    Route.Builder route = new Route.Builder()
        .matcher(LogicMatchers.and(new ActionMatcher(actions), new TokenMatcher(template)))
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(v2Handlers::errors)
        .handler(exceptionHandler);
    // With a null kind, for example the BASE route, neither the attribute step nor notFoundHandler
    // is added.
    if (kind != null) {
      // Sets the attribute before proceeding, so notFoundHandler and the route's handlers further
      // down the chain can read which asset kind the route serves.
      route.handler(context -> {
        context.getAttributes().set(AssetKind.class, kind);
        return context.proceed();
      }).handler(notFoundHandler);
    }
    // The caller's handlers go last, in the order passed. For the tags list route that means
    // tagListHandler, then v2Handlers::tagsList.
    for (Handler handler : handlers) {
      route.handler(handler);
    }
    return route.create();
  }

  /**
   * Returns the varargs array itself, letting callers write actions("GET", "HEAD") in place of an
   * array literal.
   */
  protected static String[] actions(final String... actions) {
    return actions;
  }
}
