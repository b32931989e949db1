/*
 * Imports assets into a repository, either by walking an exported directory tree or from one
 * uploaded stream. The directory path checks the license, the repository and every
 * ImportValidation, and imports tags from the export's .nexus folder. It then visits each file,
 * skipping those not importable or already in the delta file, uploads the rest through
 * UploadManager, applies stored attributes, and runs after-import handling in batches. The HTTP
 * path parses a multipart request into asset and attributes parts, derives the asset path, and
 * passes the stream to the stream overload, which uploads it, applies timestamps and component
 * tags, and builds the returned AssetXO. Client info is set for each asset from the recorded
 * uploader and unset afterwards, and the delta file cache is cleared whenever a walk ends.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;
import com.telralix.nexus.exportimport.IsoDateObjectMapperProvider;
import com.telralix.nexus.exportimport.RepositoryImportHelper;
import com.telralix.nexus.exportimport.datastore.ImportAttributesService;
import com.telralix.nexus.exportimport.internal.FilenameUtil;
import com.telralix.nexus.exportimport.internal.importtask.ImportDeltaFileService;
import com.telralix.nexus.exportimport.internal.importtask.ImportTagsService;
import com.telralix.nexus.exportimport.internal.importtask.ImportValidation;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportService;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;
import com.telralix.nexus.exportimport.model.AssetFileAttributesNX2;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.importtask.ImportResult;
import org.sonatype.nexus.repository.importtask.ImportStreamConfiguration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.sonatype.nexus.repository.upload.UnsupportedImportException;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Enabled in all three editions; prototype scope gives each injection point or lookup its own
 * instance.
 */
@ConditionalOnEdition(
    pro = true,
    cloud = true,
    community = true
)
@Component
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class RepositoryImportServiceImpl extends ComponentSupport
    implements RepositoryImportService
{

  /**
   * Key in the uploaded AssetXO attribute map whose list value holds tag names;
   * processInMemoryAsset removes it from the map and associates its string entries with the
   * asset's component.
   */
  private static final String MIGRATION_COMPONENT_TAGS_KEY = "migration.component.tags";

  private final UploadManager uploadManager;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final ExportImportFeature exportImportFeature;

  private final RepositoryManager repositoryManager;

  private final ImportDeltaFileService importDeltaFileService;

  private final List<ImportValidation> importValidations;

  private final ImportAttributesService importAttributesService;

  private final ImportTagsService importTagsService;

  private final FilenameUtil filenameUtil;

  private final ClientInfoProvider clientInfoProvider;

  private final ObjectMapper isoDateObjectMapper;

  /**
   * Passed to RepositoryImportHelper.isFileImportable for each walked file; bound to
   * nexus.import.skipartifactorymetadata and true when that property is unset.
   */
  private final boolean skipArtifactoryMetadata;

  @Inject
  public RepositoryImportServiceImpl(
      final UploadManager uploadManager,
      final ExportImportFeature exportImportFeature,
      final LicenseFeatureVerifier licenseFeatureVerifier,
      final RepositoryManager repositoryManager,
      final ImportDeltaFileService importDeltaFileService,
      final ImportAttributesService importAttributesService,
      final List<ImportValidation> importValidations,
      final ImportTagsService importTagsService,
      final FilenameUtil filenameUtil,
      final ClientInfoProvider clientInfoProvider,
      final IsoDateObjectMapperProvider isoDateObjectMapper,
      @Value("${nexus.import.skipartifactorymetadata:true}") final boolean skipArtifactoryMetadata)
  {
    // Each dependency is null-checked, so a missing bean fails at construction rather than partway
    // through an import.
    this.repositoryManager = checkNotNull(repositoryManager);
    this.uploadManager = checkNotNull(uploadManager);
    this.exportImportFeature = checkNotNull(exportImportFeature);
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
    this.importDeltaFileService = checkNotNull(importDeltaFileService);
    this.importAttributesService = checkNotNull(importAttributesService);
    this.importValidations = checkNotNull(importValidations);
    this.importTagsService = checkNotNull(importTagsService);
    this.filenameUtil = checkNotNull(filenameUtil);
    this.clientInfoProvider = checkNotNull(clientInfoProvider);
    this.skipArtifactoryMetadata = skipArtifactoryMetadata;
    // The ISO-date mapper is taken from its provider once and reused for every attributes part
    // parsed in parseAssetPathFromAttributes.
    this.isoDateObjectMapper = checkNotNull(isoDateObjectMapper.get());
  }

  /**
   * A failed license check, a missing repository or a failed prerequisite is only logged, and the
   * method returns normally. Only an IOException from tag import or the walk becomes a
   * RuntimeException naming the source and the repository.
   */
  @Override
  public void doImport(
      final String sourceDirectory,
      final String repositoryName,
      final Integer batchSize,
      final boolean hardLinkEnabled,
      final BooleanSupplier shouldStopFunction)
  {
    log.info(TASK_LOG_ONLY, "Importing into {} from {}", repositoryName, sourceDirectory);
    Repository repository = repositoryManager.get(repositoryName);
    try {
      // The license is checked before the repository lookup result is tested, so an unlicensed
      // call logs only the license error.
      if (!licenseFeatureVerifier.verify(exportImportFeature)) {
        log.error(TASK_LOG_ONLY, "Repository import is not licensed!");
      }
      else if (repository == null) {
        log.error(TASK_LOG_ONLY, "Repository {} not found, can't perform import.", repositoryName);
      }
      else {
        RepositoryImportSource source = new RepositoryImportSource(sourceDirectory);
        log.info(TASK_LOG_ONLY, "Checking prerequisites for import of {} into repository {}", source, repositoryName);
        if (prerequisitesMet(source, repository, hardLinkEnabled)) {
          // Import tags from the export before processing assets
          log.info(TASK_LOG_ONLY, "Import tags from export");
          // Tags from the export's .nexus folder are imported only after all validations pass, and
          // before any asset is visited.
          importTagsService.importTags(new File(sourceDirectory, ".nexus"));

          log.info(TASK_LOG_ONLY, "Starting import of {} into repository {}", source, repositoryName);
          log.debug("Import batch size set to: {}", batchSize);
          walkImportDirectory(source, repository, batchSize, hardLinkEnabled, shouldStopFunction);
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(
          String.format("Import of %s into repository %s failed", sourceDirectory, repositoryName), e);
    }
  }

  /**
   * Expects a part named asset and an optional part named attributes holding AssetXO JSON. Returns
   * null when the import is unlicensed or the repository is missing, and throws RuntimeException
   * for every other failure.
   */
  public AssetXO doImport(
      final HttpServletRequest request,
      final String repositoryName,
      final Integer batchSize,
      final boolean hardLinkEnabled,
      final BooleanSupplier shouldStopFunction)
  {

    log.info(TASK_LOG_ONLY, "Importing into {} from HTTP request", repositoryName);

    Repository repository = repositoryManager.get(repositoryName);

    try {
      // Check prerequisites
      if (!licenseFeatureVerifier.verify(exportImportFeature)) {
        log.error(TASK_LOG_ONLY, "Repository import is not licensed!");
        return null;
      }

      if (repository == null) {
        log.error(TASK_LOG_ONLY, "Repository {} not found, can't perform import.", repositoryName);
        return null;
      }

      // Parse the multipart request using Apache Commons FileUpload
      if (!ServletFileUpload.isMultipartContent(request)) {
        log.error(TASK_LOG_ONLY, "Request is not multipart/form-data");
        throw new RuntimeException("Request is not multipart/form-data");
      }

      // Default factory settings decide whether parts stay in memory or go to temporary files; the
      // parts are deleted once processing finishes or fails.
      DiskFileItemFactory factory = new DiskFileItemFactory();
      ServletFileUpload upload = new ServletFileUpload(factory);

      FileItem assetItem = null;
      FileItem attributesItem = null;

      try {
        @SuppressWarnings("unchecked")
        List<FileItem> items = upload.parseRequest(request);

        // Parts are matched by field name alone; if a name repeats, the later part replaces the
        // earlier one, and parts with other names are ignored but still deleted.
        for (FileItem item : items) {
          if ("asset".equals(item.getFieldName())) {
            assetItem = item;
          }
          else if ("attributes".equals(item.getFieldName())) {
            attributesItem = item;
          }
        }

        // This throw happens before the inner try, so the items are deleted here explicitly
        // because the finally below would not run.
        if (assetItem == null) {
          log.error(TASK_LOG_ONLY, "Asset part not found in request");
          items.forEach(FileItem::delete);
          throw new RuntimeException("Asset part not found in request");
        }

        try {
          // Extract asset path from attributes and validate
          String originalFilename = assetItem.getName();
          // A missing or empty client filename becomes uploaded-asset, which is then used as
          // fileName and, when the attributes carry no path, as the asset path.
          if (originalFilename == null || originalFilename.isEmpty()) {
            originalFilename = "uploaded-asset";
          }

          // A parsed AssetXO without a path is still kept, so its timestamps, content type,
          // uploader and tags are used while the path comes from the filename.
          AssetXO parsedAttributes = parseAssetPathFromAttributes(attributesItem, originalFilename);
          String assetPath = (parsedAttributes != null && parsedAttributes.getPath() != null) ?
              parsedAttributes.getPath() : null;
          if (assetPath == null) {
            // Use the original filename as the asset path if no path is provided in the attributes
            assetPath = originalFilename;
            log.info(TASK_LOG_ONLY, "No valid asset path in attributes, using filename: {}", assetPath);
          }

          // Ensure path starts with /
          if (!assetPath.startsWith("/")) {
            assetPath = "/" + assetPath;
          }

          // Use optimized in-memory processing for efficient asset import
          log.info(TASK_LOG_ONLY, "Using optimized in-memory processing for asset import");
          try (InputStream assetStream = assetItem.getInputStream()) {
            return doImport(assetStream, originalFilename, assetPath, parsedAttributes, repositoryName, batchSize);
          }
          catch (UnsupportedImportException e) {
            log.error(TASK_LOG_ONLY, "In-memory import failed for asset: {} - {}", assetPath, e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
          }
          catch (Exception e) {
            log.error(TASK_LOG_ONLY, "In-memory import failed for asset: {} ", assetPath, e);
            throw new RuntimeException(String.format("In-memory import failed for asset: %s", assetPath), e);
          }
        }
        finally {
          // Clean up temporary files
          items.forEach(FileItem::delete);
        }
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (Exception e) {
        // Only checked exceptions, such as those from parseRequest, reach this point; they become
        // an IOException for the outer handler.
        log.error(TASK_LOG_ONLY, "Failed to parse multipart request", e);
        throw new IOException("Failed to parse multipart request", e);
      }
    }
    catch (RuntimeException e) {
      // When the root of any runtime exception, however deeply wrapped, is an
      // UnsupportedImportException, it is rethrown carrying that root's message.
      Throwable cause = Throwables.getRootCause(e);
      if (cause instanceof UnsupportedImportException) {
        throw new RuntimeException(cause.getMessage(), e);
      }
      throw e;
    }
    catch (IOException e) {
      throw new RuntimeException(
          String.format("Import from HTTP request into repository %s failed", repositoryName), e);
    }
  }

  /**
   * Repeats the license and repository checks, so this overload can also be called directly with a
   * stream and no multipart request.
   */
  public AssetXO doImport(
      final InputStream assetStream,
      final String fileName,
      final String assetPath,
      final AssetXO attributes,
      final String repositoryName,
      final Integer batchSize)
  {
    log.info(TASK_LOG_ONLY, "Importing {} into {} using optimized in-memory processing", fileName, repositoryName);

    Repository repository = repositoryManager.get(repositoryName);

    try {
      // Check prerequisites
      if (!licenseFeatureVerifier.verify(exportImportFeature)) {
        log.error(TASK_LOG_ONLY, "Repository import is not licensed!");
        return null;
      }

      if (repository == null) {
        log.error(TASK_LOG_ONLY, "Repository {} not found, can't perform import.", repositoryName);
        return null;
      }

      // Process the single asset from the stream
      return processInMemoryAsset(assetStream, fileName, assetPath, attributes, repository);
    }
    catch (UnsupportedImportException e) {
      // UnsupportedImportException is rewrapped with its own message; every other exception is
      // wrapped with the file name and the repository name.
      throw new RuntimeException(e.getMessage(), e);
    }
    catch (Exception e) {
      throw new RuntimeException(
          String.format("In-memory import of %s into repository %s failed", fileName, repositoryName), e);
    }
  }

  /**
   * Uploads one stream and runs after-import handling for that one asset. It then applies any
   * timestamps and tags found in attributes and builds the returned AssetXO; attributes may be
   * null.
   */
  private AssetXO processInMemoryAsset(
      final InputStream assetStream,
      final String fileName,
      final String assetPath,
      final AssetXO attributes,
      final Repository repository) throws Exception
  {

    log.info(TASK_LOG_ONLY, "Processing asset {} at path {}", fileName, assetPath);

    // Create ImportResult for post-processing
    ImportResult importResult = new ImportResult(repository, new ArrayList<>());

    // Ensure asset path starts with /
    String normalizedAssetPath = assetPath;
    if (!normalizedAssetPath.startsWith("/")) {
      normalizedAssetPath = "/" + normalizedAssetPath;
    }

    // Set client context from the uploader attributes, falling back to defaults
    String uploaderIp = (attributes != null && attributes.getUploaderIp() != null) ?
        attributes.getUploaderIp() : "127.0.0.1";
    String uploader = (attributes != null && attributes.getUploader() != null) ?
        attributes.getUploader() : "system";

    // Set before the try so the finally below always unsets it. The defaults apply field by field;
    // for example, an uploader given without an IP runs as that uploader at 127.0.0.1.
    clientInfoProvider.setClientInfo(uploaderIp, uploader);

    try {
      // Import directly from the input stream
      Map<String, String> contentChecksums = Collections.emptyMap();
      // The content type comes only from attributes; with no attributes, null is passed to the
      // stream configuration.
      String contentType = attributes != null ? attributes.getContentType() : null;
      try (Content content = uploadManager.handle(
          new ImportStreamConfiguration(repository, assetStream, normalizedAssetPath, contentType))) {
        // When no Content comes back, contentChecksums stays empty and the result is given no
        // checksum map.
        if (Objects.nonNull(content)) {
          log.info(TASK_LOG_ONLY, "Successfully imported {} to {}", fileName, normalizedAssetPath);
          contentChecksums = getChecksumsFromContent(content);
        }
        // The asset is recorded whether or not content came back, so after-import handling still
        // receives this path; the File wraps only the client-supplied filename.
        importResult.getFileAssets().add(new ImportResult.FileAsset(new File(fileName), normalizedAssetPath));
      }
      // After-import handling runs on this one-entry result before the timestamp and tag
      // attributes are applied to the stored asset.
      uploadManager.handleAfterImport(importResult);

      // Apply additional attributes if provided
      if (attributes != null && hasTimestampAttributes(attributes)) {
        // The asset is looked up again by its normalized path, so this step relies on the upload
        // having stored it at that path.
        applyTimestampAttributes(repository, normalizedAssetPath, attributes);
      }

      // Build result
      AssetXO result = new AssetXO();
      result.setPath(normalizedAssetPath);
      result.setRepository(repository.getName());

      // These result fields copy the supplied attributes; they are not read back from the stored
      // asset.
      if (attributes != null) {
        result.setContentType(attributes.getContentType());
        result.setLastModified(attributes.getLastModified());
        result.setLastDownloaded(attributes.getLastDownloaded());
        result.setBlobCreated(attributes.getBlobCreated());

        // Check if we have tags to associate with component
        Map<String, Object> attributesMap = attributes.getAttributes();
        if (attributesMap != null && attributesMap.containsKey(MIGRATION_COMPONENT_TAGS_KEY)) {
          // remove changes the caller's attributes map, so the tags key is gone after this call;
          // the map still held the key when timestamp attributes were applied above.
          Object tagsObj = attributesMap.remove(MIGRATION_COMPONENT_TAGS_KEY);
          if (tagsObj instanceof List<?> tagsList) {
            // Non-string entries are dropped and duplicates collapse, so ["a", 5, "a"] gives {a};
            // an empty set skips tag processing.
            Set<String> tags = tagsList.stream()
                .filter(tag -> tag instanceof String)
                .map(tag -> (String) tag)
                .collect(Collectors.toSet());
            if (!tags.isEmpty()) {
              processImportedAssetTags(repository, normalizedAssetPath, tags);
            }
          }
        }
      }
      if (!contentChecksums.isEmpty()) {
        result.setChecksum(contentChecksums);
      }
      return result;

    }
    catch (IOException e) {
      // The IOException is logged here and rethrown as it is; the public overload wraps it in a
      // RuntimeException.
      log.error(TASK_LOG_ONLY, "In-memory import of {} failed", fileName, e);
      throw e;
    }
    finally {
      // Always unset client info
      clientInfoProvider.unsetClientInfo();
    }
  }

  /**
   * Imports files one at a time during the walk, collecting FileAssets that go to
   * handleAfterImport in batches of batchSize. A stop request ends the walk and skips the final
   * batch.
   */
  private void walkImportDirectory(
      final RepositoryImportSource source,
      final Repository repository,
      final int batchSize,
      final boolean hardLinkEnabled,
      final BooleanSupplier shouldStopFunction)
      throws IOException
  {
    final ImportResult importResult = new ImportResult(repository, new ArrayList<>());
    // The content facet is fetched once and reused to find each asset after its upload.
    final ContentFacet contentFacet = repository.facet(ContentFacet.class);

    log.info(TASK_LOG_ONLY, "Initializing delta file cache for import");

    try {
      source.walk(input -> {
        // Cancellation is polled before each visited path, so a stop request takes effect at the
        // next file and never interrupts an upload.
        if (shouldStopFunction.getAsBoolean()) {
          log.info(TASK_LOG_ONLY, "Task cancelled, stopping processing");
          return FileVisitResult.TERMINATE;
        }

        // Check batch size and clear immediately if needed
        if (importResult.getFileAssets().size() > batchSize - 1) {
          try {
            // Process the batch
            uploadManager.handleAfterImport(importResult);
            // Clear all processed assets
            importResult.getFileAssets().clear();
            log.debug("Batch cleared");
          }
          catch (IOException e) {
            log.error(TASK_LOG_ONLY, "Error during batch processing", e);
            importResult.getFileAssets().clear();
          }
        }

        File file = input.toAbsolutePath().toFile();
        String filePath = RepositoryImportHelper.parseFilePath(file.getAbsolutePath(), source.path());
        // The sidecar attributes file sits at the same relative path under .nexus in the source;
        // for example, a/b.jar pairs with .nexus/a/b.jar.
        File attributes = new File(source.path(), ".nexus/" + filePath);

        // The relative file path is turned into an asset name, which then gets a leading slash if
        // it lacks one.
        String assetPath = filenameUtil.filePathToAssetName(filePath);
        //asset path must start with a "/"
        if (assetPath.charAt(0) != '/') {
          assetPath = '/' + assetPath;
        }
        try {
          // Skipped entries return CONTINUE inside the try, so the finally still unsets client
          // info even though none was set for them.
          if (!RepositoryImportHelper.isFileImportable(file, skipArtifactoryMetadata)) {
            log.debug(TASK_LOG_ONLY,
                "Skipping {} because it is either a configuration file, a hidden file or a directory.",
                file.getAbsolutePath());
            return FileVisitResult.CONTINUE;
          }

          // The file, its sidecar and its last-updated timestamp are checked against the delta
          // file. A match means the file was recorded by an earlier append, so it is skipped.
          if (importDeltaFileService.isAlreadyInDeltaFile(file, attributes,
              RepositoryImportHelper.getLastUpdatedTimestamp(file))) {
            log.debug(TASK_LOG_ONLY, "Skipping {} as it has already been imported.", file.getAbsolutePath());
            return FileVisitResult.CONTINUE;
          }

          log.info(TASK_LOG_ONLY, "Importing {}", file.getAbsolutePath());

          AssetFileAttributesNX2 fileAttributesNX2 = importAttributesService.getImportFileAttributesNx2(file,
              source.path());

          AssetFileAttributes fileAttributesNx3 = importAttributesService.getImportFileAttributesNx3(file,
              source.path());

          // Client info is set only when NX3 attributes exist; otherwise the upload runs with no
          // client info set by this loop.
          if (fileAttributesNx3 != null) {
            String createdByIp = fileAttributesNx3.getCreatedByIP();
            String createdBy = fileAttributesNx3.getCreatedBy();
            // Prepare client context in case client info are not available
            if (createdByIp == null || createdBy == null) {
              log.warn("Client information is not available for this asset {}, using default values",
                  fileAttributesNx3.getAssetName());
              // Defaults apply per field; for example, a record with createdBy but no IP runs as
              // that user at 127.0.0.1.
              createdByIp = createdByIp == null ? "127.0.0.1" : createdByIp;
              createdBy = createdBy == null ? "system" : createdBy;
            }
            clientInfoProvider.setClientInfo(createdByIp, createdBy);
          }

          try {
            try (Content content = uploadManager.handle(
                new ImportFileConfiguration(repository, file, assetPath, hardLinkEnabled))) {
              // Stored attributes are applied only when the upload returned content and an asset
              // can then be found at the same path.
              if (Objects.nonNull(content)) {
                // Find the asset after import and populate the attributes
                contentFacet.assets()
                    .path(assetPath)
                    .find()
                    .ifPresent(
                        asset -> importAttributesService.importAttributes(fileAttributesNx3, fileAttributesNX2, asset,
                            repository));
              }
              // The delta entry is written even when content is null. It is left out only when
              // handle or attribute import throws, so such files are tried again on a later run.
              importDeltaFileService.appendToDeltaFile(file, attributes,
                  RepositoryImportHelper.getLastUpdatedTimestamp(file));
              importResult.getFileAssets().add(new ImportResult.FileAsset(file, assetPath));
            }
          }
          catch (IOException e) {
            log.error(TASK_LOG_ONLY, "Import of file {} into repository {} failed", file, repository.getName(), e);
            // A file whose upload threw IOException is still added to the batch, so after-import
            // handling also receives it, but no delta entry is written for it.
            importResult.getFileAssets().add(new ImportResult.FileAsset(file, assetPath));
          }
        }
        catch (Exception e) {
          // Any other exception is logged and the walk goes on to the next file instead of
          // stopping.
          log.error(TASK_LOG_ONLY, "Import of file {} into repository {} failed", file, repository.getName(), e);
        }
        finally {
          // Unset client info after processing, to prevent client info from being set in the next iteration
          clientInfoProvider.unsetClientInfo();
        }

        return FileVisitResult.CONTINUE;
      });

      // process the remaining batch unless the task was cancelled
      if (!shouldStopFunction.getAsBoolean()) {
        // A cancelled walk leaves up to batchSize pending entries without after-import handling.
        uploadManager.handleAfterImport(importResult);
      }
    }
    finally {
      // Cleared even when the walk or the final batch throws, so the next import starts with an
      // empty cache.
      importDeltaFileService.clearDeltaFileCache();
      log.info(TASK_LOG_ONLY, "Delta file cache cleared");
    }
  }

  /**
   * Returns null when the part is absent, parses to null, or fails to parse; the caller then uses
   * the filename as the path.
   */
  private AssetXO parseAssetPathFromAttributes(final FileItem attributesItem, final String originalFilename) {
    // If no attributes provided, return null to use the original filename as the asset path
    if (attributesItem == null) {
      return null;
    }

    try {
      AssetXO pathInfo;

      // The attributes part may be sent as a plain form field or as a file upload
      if (attributesItem.isFormField()) {
        // A plain form field is read as a string and a file part from its stream; both pass
        // through the ISO-date mapper, so date fields are parsed in that format.
        pathInfo = isoDateObjectMapper.readValue(attributesItem.getString(), AssetXO.class);
      }
      else {
        pathInfo = isoDateObjectMapper.readValue(attributesItem.getInputStream(), AssetXO.class);
      }

      // Validate attributes are present
      if (pathInfo == null) {
        return null;
      }

      log.info(TASK_LOG_ONLY, "Using asset path from attributes: {}", pathInfo.getPath());
      return pathInfo;
    }
    catch (Exception e) {
      // Parse errors are logged with the fallback filename and swallowed, so malformed attributes
      // do not fail the upload.
      log.warn(TASK_LOG_ONLY, "Failed to parse attributes JSON, using original filename: {}", originalFilename, e);
      return null;
    }
  }

  private boolean prerequisitesMet(
      final RepositoryImportSource source,
      final Repository repository,
      final boolean hardLinkEnabled)
  {
    // allMatch stops at the first failing validation, so later checks do not run; with no
    // validations registered, the prerequisites count as met.
    return importValidations.stream()
        .allMatch(prereq -> prereq.check(source, repository, hardLinkEnabled));
  }

  /**
   * Follows the Content attributes to the Asset, then its blob, then the blob's checksums; any
   * missing link yields an empty immutable map.
   */
  private Map<String, String> getChecksumsFromContent(Content content) {
    log.debug("Content: {}", content);
    Asset asset = content.getAttributes().get(Asset.class);
    if (asset != null) {
      log.debug("Asset present: {}", asset);
      Optional<AssetBlob> assetBlob = asset.blob();
      if (assetBlob.isPresent()) {
        log.debug("AssetBlob present: {}", assetBlob.get());
        Map<String, String> checksums = assetBlob.get().checksums();
        if (checksums != null) {
          log.debug("Checksums: {}", checksums);
          return checksums;
        }
      }
    }
    log.debug("Returning empty map of checksums");
    return Collections.emptyMap();
  }

  /**
   * Checks if AssetXO has any timestamp attributes worth storing
   */
  private boolean hasTimestampAttributes(final AssetXO attributes) {
    return attributes.getLastModified() != null
        || attributes.getLastDownloaded() != null
        || attributes.getBlobCreated() != null;
  }

  /**
   * Applies the attributes from the given AssetXO to the asset at the given path,
   * logging an error if the asset cannot be found.
   *
   * @param repository The repository containing the asset
   * @param assetPath The path of the asset
   * @param attributes The attributes containing timestamps to apply
   */
  private void applyTimestampAttributes(final Repository repository, final String assetPath, final AssetXO attributes) {
    // A missing asset is only logged, and the import is still treated as successful.
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    contentFacet.assets()
        .path(assetPath)
        .find()
        .ifPresentOrElse(
            fluentAsset -> importAttributesService.importAttributesFromAssetXO(attributes, fluentAsset, repository),
            () -> log.error("Failed to locate asset to attach attributes to {}:{}", repository.getName(), assetPath));
  }

  /**
   * Processes tags associated with an imported asset by associating them with its component.
   * This method finds the asset and its component, then associates all provided tags.
   *
   * @param repository The repository containing the asset
   * @param assetPath The path of the imported asset
   * @param tags The set of tag names to associate with the asset's component
   */
  private void processImportedAssetTags(final Repository repository, final String assetPath, final Set<String> tags) {
    try {
      // A missing asset, or an asset with no component, ends without any action; unknown tags are
      // skipped with a warning, and any exception is logged so tag problems do not fail the
      // import.
      ContentFacet contentFacet = repository.facet(ContentFacet.class);
      contentFacet.assets()
          .path(assetPath)
          .find()
          .ifPresent(asset -> asset.component().ifPresent(component -> {
            log.debug(TASK_LOG_ONLY, "Found {} tags to associate with component for asset {}", tags.size(), assetPath);
            // Associate each tag with the component
            tags.forEach(tag -> {
              if (importTagsService.tagExists(tag)) {
                log.debug(TASK_LOG_ONLY, "Associating tag {} with component {}", tag, component);
                importTagsService.associateTagWithComponent(tag, repository, component);
              }
              else {
                log.warn(TASK_LOG_ONLY, "Tag {} does not exist, skipping association for asset {}", tag, assetPath);
              }
            });
          }));
    }
    catch (Exception e) {
      log.error(TASK_LOG_ONLY, "Error associating tags for asset {}", assetPath, e);
    }
  }
}
