/*
 * Stand-in for the host's content store: the repositories of a format (schema template, "${format}").
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;

@SchemaTemplate("format")
public interface ContentRepositoryDAO
    extends ContentDataAccess
{
  void createContentRepository(ContentRepositoryData contentRepository);

  void updateContentRepositoryAttributes(ContentRepositoryData contentRepository);

  Optional<ContentRepositoryData> readContentRepository(@Param("configRepositoryId") String configRepositoryId);
}
