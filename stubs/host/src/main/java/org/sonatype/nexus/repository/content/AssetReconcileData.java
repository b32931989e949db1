/*
 * Stand-in for the host's content API: an asset's blob reference with the repository and path of the asset.
 */
package org.sonatype.nexus.repository.content;

import org.sonatype.nexus.blobstore.api.BlobRef;

public class AssetReconcileData
{
  private String repository;

  private String path;

  private BlobRef blobRef;

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public BlobRef getBlobRef() {
    return blobRef;
  }

  public void setBlobRef(final BlobRef blobRef) {
    this.blobRef = blobRef;
  }
}
