/*
 * Maps two query names to stored attribute paths and to the format fields that
 * DockerSearchCustomFieldContributor fills: image name to field 1 and content digest to field 2.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.List;

import jakarta.inject.Singleton;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Searching Docker images by name and their manifests by content digest; the values are written by
 * {@link DockerSearchCustomFieldContributor}.
 */
@Component
@Qualifier(DockerFormat.NAME)
@Singleton
public class DockerSearchMappings
    implements SearchMappings
{
  /**
   * The field numbers must stay in step with the contributor, which adds the image name to field 1
   * and the digest to field 2. Swapping them here would match queries against the other value.
   */
  private static final List<SearchMapping> MAPPINGS = List.of(
      new SearchMapping("docker.imageName", "attributes.docker.imageName", "Docker image name",
          SearchField.FORMAT_FIELD_1),
      new SearchMapping("docker.contentDigest", "assets.attributes.docker.content_digest", "Docker content digest",
          SearchField.FORMAT_FIELD_2));

  @Override
  public Iterable<SearchMapping> get() {
    // The same unmodifiable list from List.of is returned on every call.
    return MAPPINGS;
  }
}
