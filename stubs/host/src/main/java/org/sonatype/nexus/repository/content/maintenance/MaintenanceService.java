/*
 * Stand-in for the host's maintenance service: deletes an asset of a repository (and its blob record).
 */
package org.sonatype.nexus.repository.content.maintenance;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceService
{
  public boolean deleteAsset(final Repository repository, final Asset asset) {
    return repository.facet(ContentFacet.class).assets().with(asset).delete();
  }
}
