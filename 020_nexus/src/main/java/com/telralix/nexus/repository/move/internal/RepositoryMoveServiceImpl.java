/*
 * Finds a blob in a repository's source blob store while that repository has a recorded blob store
 * change. It looks up the change record by repository name, opens the record's source blob store
 * through the manager and fetches the blob by id. Every outcome other than a found blob, including
 * no record, a missing blob or any exception, returns null, so callers cannot tell these cases
 * apart.
 */
package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.repository.move.RepositoryMoveService;
import org.springframework.stereotype.Component;

@Singleton
@Component
@ConditionalOnEdition(pro=true)
public class RepositoryMoveServiceImpl
    extends ComponentSupport
    implements RepositoryMoveService
{
  private final BlobStoreManager blobStoreManager;

  private final ChangeRepositoryBlobStoreStore changeBlobstoreStore;

  @Inject
  public RepositoryMoveServiceImpl(
      final BlobStoreManager blobStoreManager,
      final ChangeRepositoryBlobStoreStore changeRepositoryBlobstoreStore)
  {
    // Both dependencies are checked at construction, so a missing one fails bean creation rather
    // than the first lookup.
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.changeBlobstoreStore = Preconditions.checkNotNull(changeRepositoryBlobstoreStore);
  }

  @Override
  public Blob getIfBeingMoved(final BlobRef blobRef, final String sourceRepositoryName) {
    log.debug("Checking if repository '{}' is involved in any move processes", sourceRepositoryName);
    // A null result means no change is recorded for this repository, and the method falls through
    // to return null.
    ChangeRepositoryBlobStoreConfiguration existingMove = changeBlobstoreStore.findByRepositoryName(sourceRepositoryName);
    if (existingMove != null) {
      try {
        log.debug("Found move process in progress for repository '{}', from blobstore '{}' to '{}'",
            existingMove.getName(), existingMove.getSourceBlobStoreName(),
            existingMove.getTargetBlobStoreName());
        // The blob is sought only in the source store, where it lives until moved; the target is
        // never checked.
        String source = existingMove.getSourceBlobStoreName();
        log.debug("Checking if blobstore '{}' has {}", source, blobRef.getBlobId());
        BlobStore blobStore = blobStoreManager.get(source);
        Blob blob = blobStore.get(blobRef.getBlobId());
        if (blob != null) {
          log.debug("Found blob from repository '{}' in blobstore '{}'", existingMove.getName(), source);
        }
        // A null blob, meaning the source no longer has it, is returned as is.
        return blob;
      }
      catch (Exception e) {
        log.debug("Exception caught while checking whether blob was being moved from blobstore", e);
        return null;
      }
    }
    else {
      log.debug("No running move processes for repository '{}'", sourceRepositoryName);
    }
    return null;
  }
}
