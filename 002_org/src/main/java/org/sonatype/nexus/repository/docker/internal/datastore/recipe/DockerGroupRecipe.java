/*
 * Builds Docker group repositories. apply attaches a security facet, a view facet holding the
 * router, and the group facet. The router sends manifest and blob reads to one DockerGroupHandler,
 * catalog and tag-list reads to V2GroupListHandler, and V1 search to the group search handler.
 * Manifest PUTs and upload requests pass first through the deploy analytics handler, then to the
 * group write handlers. Any request no route matches gets a not-found response.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import javax.annotation.Nonnull;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.sonatype.nexus.repository.docker.internal.DockerGroupHandler;
import org.sonatype.nexus.repository.docker.internal.DockerGroupWriteHandler;
import org.sonatype.nexus.repository.docker.internal.DockerGroupWriteManifestHandler;
import org.sonatype.nexus.repository.docker.internal.V1GroupSearchHandler;
import org.sonatype.nexus.repository.docker.internal.V2CatalogHelper;
import org.sonatype.nexus.repository.docker.internal.V2GroupListHandler;
import org.sonatype.nexus.repository.docker.internal.V2TagListHelper;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerGroupFacetImpl;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Router;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Docker group recipe: reads go to the members in order (tag lists, the catalog and the V1 search merged
 * from them all); deploying to the group is refused unless a group write handler is there.
 */
@Component
@Qualifier("docker-group")
@Singleton
public class DockerGroupRecipe
    extends DockerRecipeSupport
{
  private final Provider<DockerGroupFacetImpl> groupFacet;

  private final Provider<DockerGroupHandler> groupHandler;

  private final DockerGroupWriteHandler groupWriteHandler;

  private final DockerGroupWriteManifestHandler groupWriteManifestHandler;

  private final V1GroupSearchHandler v1GroupSearchHandler;

  private final Handler groupDeployAnalyticsHandler;

  /**
   * The analytics handler is optional and arrives as null when no bean with that qualifier exists.
   */
  @Inject
  public DockerGroupRecipe(
      @Qualifier("group") final Type type,
      @Qualifier(DockerFormat.NAME) final Format format,
      final Provider<DockerGroupFacetImpl> groupFacet,
      final Provider<DockerGroupHandler> groupHandler,
      final DockerGroupWriteHandler groupWriteHandler,
      final DockerGroupWriteManifestHandler groupWriteManifestHandler,
      final V1GroupSearchHandler v1GroupSearchHandler,
      @Nullable @Qualifier("nexus.analytics.dockerGroupDeployHandler") final Handler groupDeployAnalyticsHandler)
  {
    super(type, format);
    this.groupFacet = groupFacet;
    this.groupHandler = groupHandler;
    this.groupWriteHandler = groupWriteHandler;
    this.groupWriteManifestHandler = groupWriteManifestHandler;
    this.v1GroupSearchHandler = v1GroupSearchHandler;
    // Context::proceed only passes the request on to the next handler, so each write route can
    // always list two handlers whether analytics is present or not.
    this.groupDeployAnalyticsHandler =
        groupDeployAnalyticsHandler != null ? groupDeployAnalyticsHandler : Context::proceed;
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    // The group facet comes from its provider on each apply call rather than being held in a
    // field.
    repository.attach(groupFacet.get());
  }

  private ConfigurableViewFacet configure(final ConfigurableViewFacet facet) {
    // A single read handler is shared by the manifest and blob GET/HEAD routes of this repository.
    DockerGroupHandler reads = groupHandler.get();
    // Manifests have two routes split by method: GET/HEAD read from members, while PUT goes to the
    // write path. POST to UPLOADS and the PATCH, PUT, GET and DELETE methods on UPLOAD all go
    // through the group write handler.
    Router.Builder builder = new Router.Builder()
        .route(route(BASE, null, actions("GET", "HEAD"), v2Handlers::base))
        .route(route(CATALOG, AssetKind.CATALOG, actions("GET"), new V2GroupListHandler(new V2CatalogHelper())))
        .route(route(TAGS_LIST, AssetKind.TAGS_LIST, actions("GET"), new V2GroupListHandler(new V2TagListHelper())))
        .route(route(MANIFEST, AssetKind.MANIFEST, actions("GET", "HEAD"), reads))
        .route(route(MANIFEST, AssetKind.MANIFEST, actions("PUT"), groupDeployAnalyticsHandler,
            groupWriteManifestHandler))
        .route(route(UPLOADS, AssetKind.UPLOAD, actions("POST"), groupDeployAnalyticsHandler, groupWriteHandler))
        .route(route(UPLOAD, AssetKind.UPLOAD, actions("PATCH", "PUT", "GET", "DELETE"), groupDeployAnalyticsHandler,
            groupWriteHandler))
        .route(route(BLOB, AssetKind.BLOB, actions("GET", "HEAD"), reads))
        .route(route(V1_SEARCH, AssetKind.SEARCH, actions("GET"), v1GroupSearchHandler))
        .defaultHandlers(HttpHandlers.notFound());
    // The router is built and set on the facet before apply attaches that facet.
    facet.configure(builder.create());
    return facet;
  }
}
