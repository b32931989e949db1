/*
 * Rejects a repository import when the destination blob store lacks room for the content still to
 * be imported. check adds up the sizes of source files that are importable and that the injected
 * delta file service does not already list with their current timestamp. It then compares that
 * total with the available space reported by the repository's blob store metrics. The check is
 * skipped when it is disabled by configuration or when hard linking is requested, a case
 * HardLinksValidation handles instead. I/O failures while walking the source surface as
 * UncheckedIOException.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.getLastUpdatedTimestamp;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.isFileImportable;
import static com.telralix.nexus.exportimport.RepositoryImportHelper.parseFilePath;
import static java.nio.file.FileVisitResult.CONTINUE;
import static org.sonatype.nexus.common.text.UnitFormatter.formatStorage;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Validates whether there is enough space in the destination repository to import given source.
 */
@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Component
@Singleton
public class DiskSpaceValidation
    extends ComponentSupport
    implements ImportValidation
{
  /**
   * Read from nexus.exportimport.checkDiskSpace and true by default; false makes check pass
   * without walking the source at all.
   */
  private final boolean enabled;

  private final ImportDeltaFileService importDeltaFileService;

  /**
   * Passed to isFileImportable, so the size total uses the same file filter that
   * HardLinksValidation applies.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public DiskSpaceValidation(
      @Value("${nexus.exportimport.checkDiskSpace:true}") final boolean enabled,
      final ImportDeltaFileService importDeltaFileService,
      @Value("${nexus.import.skipartifactorymetadata:true}") final boolean skipArtifactoryMetadata)
  {
    this.enabled = enabled;
    this.importDeltaFileService = checkNotNull(importDeltaFileService);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
  }

  @Override
  public boolean check(final RepositoryImportSource source, final Repository repository, final boolean hardLinkEnabled) {
    if (!enabled || hardLinkEnabled) {
      return true;
    }

    try {
      long bytesRequired = totalBytesRequired(source);

      log.debug(TASK_LOG_ONLY, "Import from {} requires {}", repository.getName(), formatStorage(bytesRequired));

      // Equal amounts pass: with 500 bytes available and 500 required, the import proceeds.
      if (repositoryHasAvailable(repository, bytesRequired)) {
        return true;
      }

      // not enough space, don't import
      log.error(TASK_LOG_ONLY,
          "Destination repository {} doesn't have enough space to import content from {} ({} available, {} required)",
          repository.getName(), source, formatStorage(bytesAvailable(repository)), formatStorage(bytesRequired));

      return false;
    }
    catch (IOException e) {
      // Only an IOException thrown by walk itself lands here; failures inside the visitor are
      // already unchecked and propagate unchanged.
      throw new UncheckedIOException(e);
    }
  }

  private long totalBytesRequired(final RepositoryImportSource source) throws IOException {
    // AtomicLong lets the visitor lambda add to the total, since a captured local variable must be
    // effectively final.
    AtomicLong bytesRequired = new AtomicLong();

    source.walk(input -> {
      try {
        File file = input.toAbsolutePath().toFile();
        String filePath = parseFilePath(file.getAbsolutePath(), source.path());
        // The attributes location sits under .nexus/ in the source root, at the path parsed for
        // the file, and goes to the delta service together with the file.
        File attributes = new File(source.path(), ".nexus/" + filePath);

        // Only count importable files whose last modified date differs from the last import.
        if (isFileImportable(file, skipArtifactoryMetadata) && !importDeltaFileService.isAlreadyInDeltaFile(file, attributes,
            getLastUpdatedTimestamp(file))
        ) {
          bytesRequired.addAndGet(file.length());
        }
        // Returning CONTINUE means the visitor never stops the walk early, so every visited
        // importable file counts toward the total.
        return CONTINUE;
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });

    return bytesRequired.longValue();
  }

  private boolean repositoryHasAvailable(final Repository repository, final long bytesRequired) {
    final BlobStoreMetrics metrics = repository.facet(ContentFacet.class).blobs().getMetrics();
    // An unlimited blob store passes for any size without consulting its available space.
    return metrics.isUnlimited() || (metrics.getAvailableSpace() >= bytesRequired);
  }

  private long bytesAvailable(final Repository repository) {
    // Metrics are fetched again here only to report the available amount in the failure log
    // message.
    return repository.facet(ContentFacet.class).blobs().getMetrics().getAvailableSpace();
  }
}
