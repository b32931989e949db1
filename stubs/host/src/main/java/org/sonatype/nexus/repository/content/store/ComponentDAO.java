/*
 * Stand-in for the host's content store: the components of a format (schema template, "${format}").
 */
package org.sonatype.nexus.repository.content.store;

import java.util.List;
import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface ComponentDAO
    extends ContentDataAccess
{
  void createComponent(ComponentData component);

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
}
