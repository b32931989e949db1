/*
 * Confirms, when an import asks for hard linking, that the destination repository's blob store can
 * create a blob directly from a source file. check returns true at once when hard linking is off.
 * Otherwise it walks the source to the first importable file, creates a blob from that path in the
 * blob store named by the repository's storage configuration, and hard-deletes it again. A
 * BlobStoreException from this probe marks hard linking as unsupported and fails the validation,
 * while I/O errors are rethrown unchecked.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.RepositoryImportHelper;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.TERMINATE;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Validates that destination repository supports hard linking for imported content.
 */
@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Component
@Singleton
public class HardLinksValidation
    extends ComponentSupport
    implements ImportValidation
{
  private final BlobStoreManager blobStoreManager;

  /**
   * Read from nexus.import.skipartifactorymetadata and true by default; handed to isFileImportable
   * to decide which file gets probed.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public HardLinksValidation(final BlobStoreManager blobStoreManager,
                             @Value("${nexus.import.skipartifactorymetadata:true}") final boolean skipArtifactoryMetadata)
  {
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  @Override
  public boolean check(final RepositoryImportSource source, final Repository repository, final boolean hardLinkEnabled) {
    if (!hardLinkEnabled) {
      return true;
    }

    try {
      log.debug(TASK_LOG_ONLY, "Import from {} requires hard links", repository.getName());

      if (repositorySupportsHardLinks(source, repository)) {
        return true;
      }

      // cannot hard link, don't import
      log.error(TASK_LOG_ONLY, "Destination repository {} cannot use hard links to import content from {}",
          repository.getName(), source);

      return false;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * A source with no importable file leaves the flag at its initial true, so the validation passes
   * without any probe.
   */
  private boolean repositorySupportsHardLinks(final RepositoryImportSource source, final Repository repository)
      throws IOException
  {
    // AtomicBoolean carries the probe result out of the visitor lambda.
    AtomicBoolean hardLinksSupported = new AtomicBoolean(true);

    // Tries a hard link with the first importable file only
    source.walk(input -> {
      // Only consider importable files
      if (!RepositoryImportHelper.isFileImportable(input.toFile(), skipArtifactoryMetadata)) {
        return CONTINUE;
      }

      try {
        // The whole file is read to supply the length and SHA-1 hash that create takes alongside
        // the path.
        byte[] bytes = Files.readAllBytes(input);
        // The blob store name is looked up in the storage attributes of the repository
        // configuration, which are read as a raw Map.
        String blobStoreName = (String) ((Map) repository.getConfiguration()
            .getAttributes().get("storage"))
            .get("blobStoreName");
        BlobStore blobStore = blobStoreManager.get(blobStoreName);

        // try to create hard link
        Blob blob = blobStore.create(input,
            ImmutableMap.of("BlobStore.blob-name", input.toString(), "BlobStore.created-by", "system"),
            bytes.length,
            Hashing.sha1().hashBytes(bytes));

        // and delete it again
        blobStore.deleteHard(blob.getId());
      }
      catch (BlobStoreException e) {
        // probably doesn't support hard links
        hardLinksSupported.set(false);

        // Only the debug log records the cause; the outcome seen by callers is the false result
        // and the error logged by check.
        log.debug("Unable to create hard link to {}", input, e);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }

      // TERMINATE follows the first importable file whether the probe succeeded or failed, so at
      // most one blob is created and deleted.
      return TERMINATE;
    });

    return hardLinksSupported.get();
  }
}
