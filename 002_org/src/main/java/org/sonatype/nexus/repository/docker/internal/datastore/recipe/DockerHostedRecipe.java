/*
 * Builds a hosted Docker repository. apply attaches six facets, each taken from its provider:
 * security, view, content, hosted, garbage collection and restore. Before the view facet is
 * attached, configure gives it a router holding the V2 registry routes and the V1 search route.
 * The route paths, the shared handler chain and v2Handlers come from DockerRecipeSupport. Its
 * injectDependencies must have run before apply, because securityFacet, viewFacet and v2Handlers
 * are set there and not in the constructor. A request that matches no route gets a plain not-found
 * answer.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import javax.annotation.Nonnull;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.sonatype.nexus.repository.docker.internal.V2TagListHandler;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerGCFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerHostedFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerRestoreFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.V1Handlers;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Router;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Docker hosted recipe: a registry (V2 API, and the V1 search) keeping what is pushed to it.
 */
@Component
@Qualifier("docker-hosted")
@Singleton
public class DockerHostedRecipe
    extends DockerRecipeSupport
{
  /**
   * Kept as providers, not instances: nothing is fetched until apply calls get(), once per
   * repository being set up.
   */
  private final Provider<DockerContentFacetImpl> contentFacet;

  private final Provider<DockerHostedFacetImpl> hostedFacet;

  private final Provider<DockerGCFacetImpl> gcFacet;

  private final Provider<DockerRestoreFacetImpl> restoreFacet;

  /**
   * Runs ahead of v2Handlers::tagsList in the tags list route, since route() appends the handlers
   * it is given in the order they are passed.
   */
  private final V2TagListHandler tagListHandler;

  private final V1Handlers v1Handlers;

  /**
   * type and format go to RecipeSupport. The providers and handlers are only stored here.
   */
  @Inject
  public DockerHostedRecipe(
      @Qualifier("hosted") final Type type,
      @Qualifier(DockerFormat.NAME) final Format format,
      final Provider<DockerContentFacetImpl> contentFacet,
      final Provider<DockerHostedFacetImpl> hostedFacet,
      final Provider<DockerGCFacetImpl> gcFacet,
      final Provider<DockerRestoreFacetImpl> restoreFacet,
      final V2TagListHandler tagListHandler,
      final V1Handlers v1Handlers)
  {
    super(type, format);
    this.contentFacet = contentFacet;
    this.hostedFacet = hostedFacet;
    this.gcFacet = gcFacet;
    this.restoreFacet = restoreFacet;
    this.tagListHandler = tagListHandler;
    this.v1Handlers = v1Handlers;
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    // configure returns the facet it was given, so the router is already set when the repository
    // takes the facet.
    repository.attach(configure(viewFacet.get()));
    repository.attach(contentFacet.get());
    repository.attach(hostedFacet.get());
    repository.attach(gcFacet.get());
    repository.attach(restoreFacet.get());
  }

  private ConfigurableViewFacet configure(final ConfigurableViewFacet facet) {
    // MANIFEST appears in three routes and UPLOAD in four. The ActionMatcher built from each
    // route's actions keeps them apart, so for example a PUT to a manifest reaches putManifest and
    // a GET reaches getManifest. UPLOADS (ending in a slash, no uuid) only starts an upload with
    // POST. BASE passes a null kind, so its chain has no AssetKind attribute and no
    // DockerNotFoundHandler.
    Router.Builder builder = new Router.Builder()
        .route(route(BASE, null, actions("GET", "HEAD"), v2Handlers::base))
        .route(route(CATALOG, AssetKind.CATALOG, actions("GET"), v2Handlers::catalog))
        .route(route(TAGS_LIST, AssetKind.TAGS_LIST, actions("GET"), tagListHandler, v2Handlers::tagsList))
        .route(route(MANIFEST, AssetKind.MANIFEST, actions("GET", "HEAD"), v2Handlers::getManifest))
        .route(route(MANIFEST, AssetKind.MANIFEST, actions("PUT"), v2Handlers::putManifest))
        .route(route(MANIFEST, AssetKind.MANIFEST, actions("DELETE"), v2Handlers::deleteManifest))
        .route(route(UPLOADS, AssetKind.UPLOAD, actions("POST"), v2Handlers::startUpload))
        .route(route(UPLOAD, AssetKind.UPLOAD, actions("PATCH"), v2Handlers::uploadChunk))
        .route(route(UPLOAD, AssetKind.UPLOAD, actions("PUT"), v2Handlers::completeUpload))
        .route(route(UPLOAD, AssetKind.UPLOAD, actions("GET"), v2Handlers::uploadStatus))
        .route(route(UPLOAD, AssetKind.UPLOAD, actions("DELETE"), v2Handlers::cancelUpload))
        .route(route(BLOB, AssetKind.BLOB, actions("GET", "HEAD"), v2Handlers::getBlob))
        .route(route(BLOB, AssetKind.BLOB, actions("DELETE"), v2Handlers::deleteBlob))
        .route(route(V1_SEARCH, AssetKind.SEARCH, actions("GET"), v1Handlers::search))
        .defaultHandlers(HttpHandlers.notFound());
    // The router is built only after every route has been added. Adding a route after this point
    // would not reach the facet.
    facet.configure(builder.create());
    return facet;
  }
}
