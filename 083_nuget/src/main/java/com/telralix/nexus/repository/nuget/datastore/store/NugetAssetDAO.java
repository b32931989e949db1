package com.telralix.nexus.repository.nuget.datastore.store;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.store.AssetDAO;
import org.sonatype.nexus.repository.content.store.AssetData;

/**
 * NuGet asset DAO: adds the assets of the components of a package id, whatever its case, a page at a time.
 */
public interface NugetAssetDAO
    extends AssetDAO
{
  Continuation<AssetData> findAssetsByComponentName(
      @Param("repositoryId") int repositoryId,
      @Param("name") String name,
      @Param("limit") int limit,
      @Param("continuationToken") @Nullable String continuationToken);
}
