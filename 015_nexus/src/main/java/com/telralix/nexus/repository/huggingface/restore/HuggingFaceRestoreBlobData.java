/*
 * Restore data for one Hugging Face blob, holding the asset kind and the token match state worked
 * out from the blob's path alongside the base blob, properties and store. The restore strategy
 * builds it once per blob and then reads the kind to pick a restore routine and the state's tokens
 * to rebuild coordinates.
 */
package com.telralix.nexus.repository.huggingface.restore;

import com.telralix.nexus.repository.huggingface.AssetKind;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher.State;

import static com.google.common.base.Preconditions.checkNotNull;

class HuggingFaceRestoreBlobData
    extends DataStoreRestoreBlobData 
{
  /**
   * Which path pattern matched the blob name; neither this field nor state may be null, as
   * checkNotNull enforces.
   */
  private final AssetKind kind;

  /**
   * Tokens captured when the path pattern matched, such as namespace and repoId for file and
   * revision paths.
   */
  private final State state;

  HuggingFaceRestoreBlobData(
      final Blob blob,
      final Properties properties,
      final BlobStore blobStore,
      final RepositoryManager repositoryManager,
      final AssetKind kind,
      final State state)
  {
    super(blob, properties, blobStore, repositoryManager);
    this.kind = checkNotNull(kind);
    this.state = checkNotNull(state);
  }

  public AssetKind getKind() {
    return kind;
  }

  public State getState() {
    return state;
  }
}
