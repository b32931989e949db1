/*
 * Copies timestamps from exported attribute data onto assets being imported into a repository, and
 * copies component tags too when a tag service exists. For an uploaded file, it looks for a JSON
 * file beside the data under .nexus/attributes (NXRM 2 layout) and under .nexus (NXRM 3 layout).
 * It parses each file with the mapper from ObjectMapperProvider and applies the NXRM 2 data if
 * present, otherwise the NXRM 3 data. An AssetXO takes a separate path that maps its fields
 * straight onto the asset. Each path ends by running the ImportPostProcessor registered for the
 * repository's format, if there is one.
 */
package com.telralix.nexus.exportimport.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.exportimport.RepositoryImportHelper;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;
import com.telralix.nexus.tags.service.TagService;

import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.importtask.ImportPostProcessor;
import org.sonatype.nexus.repository.content.store.InternalIds;
import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Component
@Singleton
public class ImportAttributesService
    extends ComponentSupport
{
  private final ObjectMapper objectMapper;

  /**
   * Empty when no TagService bean exists; tag association is then skipped while timestamps are
   * still applied.
   */
  private final Optional<TagService> tagService;

  /**
   * Keyed by the qualifiers QualifierUtil reads from the beans and looked up by the repository
   * format's string form, so a processor runs only when its qualifier matches that string.
   */
  private final Map<String, ImportPostProcessor> importAdditionalAttributeProcessors;

  @Autowired
  public ImportAttributesService(final Optional<TagService> tagService,
                                 final ObjectMapperProvider objectMapperProvider,
                                 final List<ImportPostProcessor> importAdditionalAttributeProcessors) {
    this.tagService = tagService;
    // A null list fails here with NullPointerException, at construction rather than on first
    // import.
    this.importAdditionalAttributeProcessors =
        QualifierUtil.buildQualifierBeanMap(Preconditions.checkNotNull(importAdditionalAttributeProcessors));
    this.objectMapper = Preconditions.checkNotNull(objectMapperProvider).get();
  }

  public void importAttributes(
      @Nullable final AssetFileAttributes importFileAttributesNx3,
      @Nullable final AssetFileAttributesNX2 importFileAttributesNx2,
      final Asset asset,
      final Repository repository)
  {
    FluentAsset fluentAsset = repository.facet(ContentFacet.class).assets().with(asset);

    // NXRM 2 data takes precedence: when both objects are non-null, the NXRM 3 data, including its
    // component tags, is ignored.
    if (importFileAttributesNx2 != null) {
      updateAsset(importFileAttributesNx2, fluentAsset);
    }
    else if (importFileAttributesNx3 != null) {
      updateAssetAndComponent(importFileAttributesNx3, fluentAsset, repository);
    }

    // Runs even when both attribute objects are null, so format-specific processing happens for
    // every imported asset.
    ImportPostProcessor importPostProcessor = importAdditionalAttributeProcessors.get(
        repository.getFormat().toString());
    if (importPostProcessor != null) {
      importPostProcessor.attributePostProcessing(repository, asset);
    }
  }

  public void importAttributes(
      final String sourceDirectory,
      final File currentUpload,
      final Asset asset,
      final Repository repository)
  {

    // Both files are read before either is applied. A missing or unreadable file yields null, and
    // when neither is found only post-processing runs.
    AssetFileAttributesNX2 importFileAttributesNx2 =
        getImportFileAttributesNx2(currentUpload, sourceDirectory);
    AssetFileAttributes importFileAttributesNx3 =
        getImportFileAttributesNx3(currentUpload, sourceDirectory);

    importAttributes(importFileAttributesNx3, importFileAttributesNx2, asset, repository);
  }

  public void importAttributesFromAssetXO(
      final AssetXO assetXO,
      final Asset asset,
      final Repository repository)
  {
    FluentAsset fluentAsset = repository.facet(ContentFacet.class).assets().with(asset);
    // When this is null the timestamps are skipped, but the post-processing below still runs.
    if (fluentAsset == null) {
      log.error("Cannot set attributes on asset that has been removed {}", asset.path());
    } else {
      if (assetXO.getBlobCreated() != null) {
        fluentAsset.blobCreated(toOffsetDateTime(assetXO.getBlobCreated()));
      }
      if (assetXO.getLastModified() != null) {
        // lastModified is written to created. The NXRM 2 and NXRM 3 paths instead write their
        // modified values to blobCreated.
        fluentAsset.created(toOffsetDateTime(assetXO.getLastModified()));
      }
      if (assetXO.getLastDownloaded() != null) {
        fluentAsset.lastDownloaded(toOffsetDateTime(assetXO.getLastDownloaded()));
      }
      if (assetXO.getUploader() != null) {
        fluentAsset.createdBy(assetXO.getUploader());
      }
      if (assetXO.getUploaderIp() != null) {
        fluentAsset.createdByIP(assetXO.getUploaderIp());
      }
    }
    ImportPostProcessor importPostProcessor = importAdditionalAttributeProcessors.get(repository.getFormat().toString());
    if (importPostProcessor != null) {
      importPostProcessor.attributePostProcessing(repository, asset);
    }
  }

  public AssetFileAttributes getImportFileAttributesNx3(final File file, final String sourceDirectory) {
    String validSourceDirectory = getValidSourceDirectory(sourceDirectory);

    // Example: with source /data/repo/ and file /data/repo/a/b.jar, the directory is normalized to
    // /data/repo and the result is /data/repo/.nexus/a/b.jar. A file outside the source directory
    // makes parseFilePath throw ValidationError, which is not caught here.
    File attributesFile = new File(RepositoryImportHelper.toAttributePath(
        file.getAbsolutePath(), validSourceDirectory));
    if (attributesFile.exists()) {
      //might be nxrm3 export
      try {
        // Read and parse failures are logged and fall through to null, so a corrupt attributes
        // file behaves like a missing one.
        return objectMapper.readValue(attributesFile, AssetFileAttributes.class);
      }
      catch (IOException e) {
        // The stack trace is included only when debug logging is on; otherwise just the message is
        // logged. Both go to the task log only.
        if (log.isDebugEnabled()) {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY,"error reading NXRM 3 attributes file {}", attributesFile.getAbsolutePath(), e);
        } else {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY,"error reading NXRM 3 attributes file {}: {}", attributesFile.getAbsolutePath(), e.getMessage());
        }
      }
    }

    return null;
  }

  public AssetFileAttributesNX2 getImportFileAttributesNx2(final File file, final String sourceDirectory) {
    String validSourceDirectory = getValidSourceDirectory(sourceDirectory);
    // Same layout plus an attributes segment: for the example above this gives
    // /data/repo/.nexus/attributes/a/b.jar.
    File attributesFile = new File(RepositoryImportHelper.toNxrm2AttributePath(
        file.getAbsolutePath(), validSourceDirectory));
    if (attributesFile.exists()) {
      //might be nxrm2 export
      try {
        return objectMapper.readValue(attributesFile, AssetFileAttributesNX2.class);
      }
      catch (IOException e) {
        if (log.isDebugEnabled()) {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY,"error reading NXRM 2 attributes file {}", attributesFile.getAbsolutePath(), e);
        } else {
          log.error(TaskLoggingMarkers.TASK_LOG_ONLY,"error reading NXRM 2 attributes file {}: {}", attributesFile.getAbsolutePath(), e.getMessage());
        }
      }
    }
    return null;
  }

  private void updateAsset(
      final AssetFileAttributesNX2 importFileAttributesNX2,
      final FluentAsset asset)
  {
    // Mapping: created goes to created, modified to blobCreated, and lastRequested to
    // lastDownloaded. Each field is applied only when present, so absent ones leave the asset's
    // values unchanged.
    if (importFileAttributesNX2.getCreated() != null) {
      asset.created(toOffsetDateTime(importFileAttributesNX2.getCreated()));
    }
    if (importFileAttributesNX2.getModified() != null) {
      asset.blobCreated(toOffsetDateTime(importFileAttributesNX2.getModified()));
    }
    if (importFileAttributesNX2.getLastRequested() != null) {
      asset.lastDownloaded(toOffsetDateTime(importFileAttributesNX2.getLastRequested()));
    }
  }

  protected void updateAssetAndComponent(
      final AssetFileAttributes importFileAttributes,
      final FluentAsset asset,
      final Repository repository)
  {
    // These are Long epoch-millisecond values. The null checks matter because unboxing a null Long
    // in toOffsetDateTime would throw.
    if (importFileAttributes.getCreatedTimestamp() != null) {
      asset.created(toOffsetDateTime(importFileAttributes.getCreatedTimestamp()));
    }
    if (importFileAttributes.getLastUpdatedTimestamp() != null) {
      asset.blobCreated(toOffsetDateTime(importFileAttributes.getLastUpdatedTimestamp()));
    }
    if (importFileAttributes.getLastDownloadedTimestamp() != null) {
      asset.lastDownloaded(toOffsetDateTime(importFileAttributes.getLastDownloadedTimestamp()));
    }

    // Timestamps are already set before this return, so only tag handling depends on the tag
    // service.
    if (tagService.isEmpty()) {
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "TagService not available (CE mode)");
      return;
    }

    Optional<org.sonatype.nexus.repository.content.Component> assetComponent = asset.component();
    if (assetComponent.isEmpty()) {
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Asset {} did not have a componentId", asset.path());
      return;
    } else {
      org.sonatype.nexus.repository.content.Component component = assetComponent.get();
      // A null list means the export carried no tag data. An empty list passes through and simply
      // associates nothing.
      List<String> componentTags = importFileAttributes.getComponentTags();
      if (componentTags == null) {
        log.debug(TaskLoggingMarkers.TASK_LOG_ONLY,
            "Not applying component tag associations for this asset, they could not be located.");
        return;
      }
      log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Found {} tags associated to component {}", componentTags.size(), component);
      // Null entries are dropped. Each remaining tag is checked and associated on its own, so one
      // unknown tag does not stop the others.
      componentTags.stream()
          .filter(Objects::nonNull)
          .forEach(tag -> associateComponentTag(tag, importFileAttributes, component, repository));
    }
  }

  private void associateComponentTag(final String tag,final AssetFileAttributes importFileAttributes,
                                     final org.sonatype.nexus.repository.content.Component component,
                                     final Repository repository) {
    // Tags are never created here; a tag must already exist, or the assignment is logged and
    // skipped.
    if (!tagExists(tag)) {
      log.error("{} is assigned a tag that is not yet created {}, skipping assignment",
          importFileAttributes.getAssetName(), tag);
      return;
    }
    log.debug(
        TaskLoggingMarkers.TASK_LOG_ONLY, "Found tag {}, associating to component {}", tag, component);
    // The component is referenced by its external id, which is converted from the internal
    // component id.
    tagService.ifPresent(service -> service.associateById(
        tag, repository, InternalIds.toExternalId(InternalIds.internalComponentId(component))));
  }

  private boolean tagExists(final String tag) {
    // Returns false both when there is no tag service and when the lookup returns null.
    return tagService.map(service -> service.get(tag) != null).orElse(false);
  }

  private OffsetDateTime toOffsetDateTime(final Date date) {
    // Fixes the offset to UTC; for example, a Date at epoch 0 becomes 1970-01-01T00:00Z.
    return OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
  }

  private OffsetDateTime toOffsetDateTime(final Long date) {
    // Example: 86400000 milliseconds becomes 1970-01-02T00:00Z.
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneOffset.UTC);
  }

  private static String getValidSourceDirectory(final String sourceDirectory) {
    // Appends the platform separator when it is missing, so /data/repo becomes /data/repo/.
    // normalizePath strips it again later, so both forms produce the same attribute path.
    return sourceDirectory.endsWith(File.separator) ? sourceDirectory : sourceDirectory + File.separator;
  }
}
