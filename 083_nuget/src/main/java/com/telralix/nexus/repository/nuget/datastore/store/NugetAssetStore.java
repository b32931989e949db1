/*
 * Serves NuGet's asset queries from the content data store. Each method asks the store's DAO for
 * one page of assets and copies the rows into a ContinuationArrayList, which it returns as the
 * Continuation. The session supplier, store name and DAO class go to the event support base, and
 * dao() reaches the DAO through it.
 */
package com.telralix.nexus.repository.nuget.datastore.store;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.store.ContentStoreEventSupport;

/**
 * The assets of NuGet repositories: browsing a repository's assets and the assets of a package id.
 */
public class NugetAssetStore
    extends ContentStoreEventSupport<NugetAssetDAO>
{
  public NugetAssetStore(
      final DataSessionSupplier sessionSupplier,
      final String contentStoreName,
      final Class<NugetAssetDAO> daoClass)
  {
    super(sessionSupplier, contentStoreName, daoClass);
  }

  /**
   * A page of the repository's assets (the kind, filter and its values are not used by NuGet: null).
   */
  public Continuation<Asset> browseAssets(
      final int repositoryId,
      @Nullable final String continuationToken,
      @Nullable final String kind,
      @Nullable final String filter,
      @Nullable final Object filterParams,
      final int limit)
  {
    ContinuationArrayList<Asset> page = new ContinuationArrayList<>();
    // The DAO takes limit before the continuation token, the reverse of this method's parameter
    // order, and the token is passed on even when null.
    page.addAll(dao().browseAssets(repositoryId, limit, continuationToken));
    return page;
  }

  public Continuation<Asset> findAssetsByComponentName(
      final Repository repository,
      final String name,
      final int limit,
      @Nullable final String continuationToken)
  {
    ContinuationArrayList<Asset> page = new ContinuationArrayList<>();
    // The DAO works on the content repository id held by the repository's ContentFacet, not on the
    // Repository itself. The name is passed unchanged, so how it matches depends on the DAO's
    // query.
    page.addAll(dao().findAssetsByComponentName(repository.facet(ContentFacet.class).contentRepositoryId(), name,
        limit, continuationToken));
    return page;
  }
}
