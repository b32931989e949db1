/*
 * Fills two format-specific search fields while an asset is indexed: the image name of the asset's
 * component goes to field 1, and the asset's own content digest goes to field 2.
 * DockerSearchMappings maps the same two fields to query names.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import jakarta.inject.Singleton;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.search.sql.SearchCustomFieldContributor;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.sonatype.nexus.repository.search.sql.SearchRecord;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.CONTENT_DIGEST;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.DOCKER;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.IMAGE_NAME;

/**
 * Writes a Docker component's image name and its manifests' content digests to its search record.
 */
@Component
@Qualifier(DockerFormat.NAME)
@Singleton
public class DockerSearchCustomFieldContributor
    implements SearchCustomFieldContributor
{
  @Override
  public void populateSearchCustomFields(final SearchRecord searchRecord, final Asset asset) {
    // Assets with no component add nothing, and neither do components whose image-name attribute
    // is missing, since Optional.map turns a null result into empty.
    asset.component().map(component -> component.attributes().child(DOCKER).get(IMAGE_NAME, String.class))
        .ifPresent(searchRecord::addFormatFieldValue1);
    // Only blob and manifest assets carry this digest, so other asset kinds leave field 2 unset.
    String digest = asset.attributes().child(DOCKER).get(CONTENT_DIGEST, String.class);
    if (digest != null) {
      searchRecord.addFormatFieldValue2(digest);
    }
  }
}
