/*
 * Stand-in for the host's blob restore API: tells whether a repository's asset blob references still lack the blob
 * store date (older form); the stand-in's references always carry it.
 */
package org.sonatype.nexus.blobstore.restore.datastore;

import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

@Component
public class AssetBlobRefFormatCheck
{
  public boolean isAssetBlobRefNotMigrated(final Repository repository) {
    return false;
  }
}
