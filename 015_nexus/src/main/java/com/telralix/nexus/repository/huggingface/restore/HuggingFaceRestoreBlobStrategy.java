/*
 * Rebuilds Hugging Face assets from orphaned blobs during a blob store restore. createRestoreData
 * matches the stored blob name against each path pattern in HuggingFacePaths to find its asset
 * kind and tokens. createAssetFromBlob then sends the blob to the content facet as a file, a
 * revision or a plain asset at its own path. Each put receives detached content whose attributes
 * are refilled from the blob's "huggingface."-prefixed headers, which matches the header names the
 * proxy handler later reads. Every parsed blob is attempted, and after is a no-op.
 */
package com.telralix.nexus.repository.huggingface.restore;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.huggingface.AssetKind;
import com.telralix.nexus.repository.huggingface.datastore.HuggingFaceContentFacet;
import com.telralix.nexus.repository.huggingface.util.HuggingFacePaths;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher.State;
import org.sonatype.nexus.repository.view.payloads.DetachedBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@Qualifier("huggingface")
@Singleton
public class HuggingFaceRestoreBlobStrategy
    extends BaseRestoreBlobStrategy<HuggingFaceRestoreBlobData>
{
  private final RepositoryManager repositoryManager;

  /**
   * Each path template from HuggingFacePaths.PATH_TO_KIND is compiled once into a TokenMatcher
   * mapped to its kind. Collectors.toMap gives no iteration order, so the lookup loop does not try
   * the patterns in any fixed order.
   */
  private final Map<TokenMatcher, AssetKind> kinds;

  @Inject
  public HuggingFaceRestoreBlobStrategy(final DryRunPrefix dryRunPrefix, final RepositoryManager repositoryManager) {
    super(dryRunPrefix);
    this.repositoryManager = checkNotNull(repositoryManager);
    kinds = HuggingFacePaths.PATH_TO_KIND.entrySet().stream().collect(Collectors.toMap(kv -> new TokenMatcher(kv.getKey()), kv -> kv.getValue()));
  }

  @Override
  public void after(final boolean updateAssets, final Repository repository) {
    // noop
  }

  @Override
  protected boolean canAttemptRestore(final HuggingFaceRestoreBlobData data) {
    // Every blob that createRestoreData accepted is restored; unmatched paths never get this far
    // because that method throws first.
    return true;
  }

  @Override
  protected void createAssetFromBlob(final Blob assetBlob, final HuggingFaceRestoreBlobData data) throws IOException {
    // Only FILE and REVISION have their own put methods that need parsed coordinates; any other
    // kind is stored directly under its blob name.
    switch (data.getKind()) {
      case FILE: restoreFile(assetBlob, data); break;
      case REVISION: restoreRevision(assetBlob, data); break;
      default: restore(assetBlob, data); break;
    }
  }

  private void restore(final Blob assetBlob, final HuggingFaceRestoreBlobData data) {
    log.debug("Restoring blob {}", assetBlob);
    content(data).put(data.getBlobName(), stubContent(assetBlob, data));
  }

  private void restoreFile(final Blob assetBlob, final HuggingFaceRestoreBlobData data) {
    Map<String, String> state = data.getState().getTokens();
    log.debug("Restoring file described by {} with blob {}", state, assetBlob);
    // The tokens namespace, repoId, slug and path from the matched pattern become the file's
    // coordinates, and the blob name is still passed as the asset path.
    content(data).putFile(state.get("namespace"), state.get("repoId"), state.get("slug"), state.get("path"), data.getBlobName(), stubContent(assetBlob, data));
  }

  private void restoreRevision(final Blob assetBlob, final HuggingFaceRestoreBlobData data) {
    Map<String, String> state = data.getState().getTokens();
    log.debug("Restoring revision described by {} with blob {}", state, assetBlob);
    // Revisions are keyed by namespace, repoId and the revision token instead of slug and path.
    content(data).putRevision(state.get("namespace"), state.get("repoId"), state.get("revision"), data.getBlobName(), stubContent(assetBlob, data));
  }

  /**
   * Looks up the facet on the repository that the restore data resolved, so restores go through
   * the same content facet that normal uploads and proxy fetches use.
   */
  private static HuggingFaceContentFacet content(final HuggingFaceRestoreBlobData data) {
    return data.getRepository().facet(HuggingFaceContentFacet.class);
  }

  @VisibleForTesting
  Content stubContent(final Blob blob, final HuggingFaceRestoreBlobData data) {
    Content content = new Content(new DetachedBlobPayload(blob));
    AttributesMap attributes = content.getAttributes();
    Map<String, String> headers = blob.getHeaders();
    HuggingFacePaths.HEADERS.forEach(header -> {
      String value = headers.get("%s.%s".formatted("huggingface", header));
      log.trace("Header {} value {}", header, value);
      if (value != null) {
        attributes.set(header, value);
      }
    });
    return content;
  }

  @Override
  protected String getAssetPath(final HuggingFaceRestoreBlobData data) {
    return data.getBlobName();
  }

  @Override
  protected HuggingFaceRestoreBlobData createRestoreData(final Properties properties, final Blob blob, final BlobStore blobStore) {
    // The path is taken from the blob's stored blob-name property, which is also the asset path
    // that getAssetPath and restore use.
    String blobName = properties.getProperty("@BlobStore.blob-name");
    for (Map.Entry<TokenMatcher, AssetKind> entry : kinds.entrySet()) {
      TokenMatcher matcher = entry.getKey();
      log.trace("Testing matcher {}", matcher);
      Optional<State> state = matcher.match(blobName);
      // The first matcher that succeeds decides the kind; later matchers are not tried.
      if (state.isPresent()) {
        log.debug("Matcher {} matches path {}", matcher, blobName);
        return new HuggingFaceRestoreBlobData(blob, properties, blobStore, repositoryManager, entry.getValue(), state.get());
      }
    }
    // A blob whose name fits no known pattern aborts restore data creation for that blob with an
    // IllegalArgumentException.
    throw new IllegalArgumentException("Unknown path " + blobName);
  }

  @Override
  protected boolean isComponentRequired(final HuggingFaceRestoreBlobData data) {
    // Metadata kinds, as HuggingFacePaths.isMetadata classifies them, are restored without a
    // component; every other kind requires one.
    return !HuggingFacePaths.isMetadata(data.getKind());
  }
}
