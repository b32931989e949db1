/*
 * Copies a stored file's name, repository id, path and SHA-1 digest into final fields when
 * constructed, so later reads through the protected getters never touch the item again.
 */
package com.telralix.nexus.staging.email;

import org.sonatype.nexus.proxy.item.StorageFileItem;

public class StagingArtifactItem {

  private final String name;

  private final String repositoryId;

  private final String path;

  private final String sha1Hash;

  public StagingArtifactItem(final StorageFileItem item) {
    name = item.getName();
    repositoryId = item.getRepositoryId();
    path = item.getPath();
    // The digest is read only for non-generated content, so callers of getSha1Hash must handle
    // null for generated items.
    if (!item.isContentGenerated()) {
      sha1Hash = item.getRepositoryItemAttributes().get("digest.sha1");
    }
    else {
      // the file is generated, there is no sha1 hash
      sha1Hash = null;
    }
  }

  protected String getName() {
    return name;
  }

  protected String getRepositoryId() {
    return repositoryId;
  }

  protected String getPath() {
    return path;
  }

  protected String getSha1Hash() {
    return sha1Hash;
  }

}
