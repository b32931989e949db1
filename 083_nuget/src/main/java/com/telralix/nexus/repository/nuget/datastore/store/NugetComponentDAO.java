package com.telralix.nexus.repository.nuget.datastore.store;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.repository.content.store.ComponentDAO;
import org.sonatype.nexus.repository.content.store.ComponentData;

/**
 * NuGet component DAO: adds the lookup of a package by id (and version) whatever their case.
 */
public interface NugetComponentDAO
    extends ComponentDAO
{
  List<ComponentData> findComponentsCaseInsensitive(
      @Param("repositoryId") int repositoryId,
      @Param("name") String name,
      @Param("version") @Nullable String version);
}
