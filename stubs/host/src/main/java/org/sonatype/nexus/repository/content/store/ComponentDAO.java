/*
 * Stand-in for the host's content store: the components of a format (schema template, "${format}").
 */
package org.sonatype.nexus.repository.content.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface ComponentDAO
    extends ContentDataAccess
{
  void createComponent(ComponentData component);

  void updateComponentAttributes(ComponentData component);

  boolean deleteComponent(@Param("componentId") int componentId);

  Optional<ComponentData> readComponent(@Param("componentId") int componentId);

  Optional<ComponentData> readCoordinate(
      @Param("repositoryId") int repositoryId,
      @Param("namespace") String namespace,
      @Param("name") String name,
      @Param("version") String version);

  List<String> browseVersions(
      @Param("repositoryId") int repositoryId,
      @Param("namespace") String namespace,
      @Param("name") String name);

  /**
   * A page of the components a filter takes (SQL over the columns, values as #{filterParams.<key>}), continuing
   * after the component id given as token.
   */
  List<ComponentData> browseComponentsByFilter(
      @Param("repositoryId") int repositoryId,
      @Param("limit") int limit,
      @Param("continuationToken") @Nullable String continuationToken,
      @Param("filter") String filter,
      @Param("filterParams") Map<String, Object> filterParams);
}
