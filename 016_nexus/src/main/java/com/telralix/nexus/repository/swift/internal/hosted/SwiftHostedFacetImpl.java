/*
 * Implements the hosted side of a Swift package repository: it checks, stores, looks up and
 * deletes package archives, and serves JSON version lists and per-version metadata, delegating all
 * storage to the repository's SwiftContentFacet. An upload runs in a fixed order: the payload
 * becomes a temp blob, the write policy is read, the ZIP is validated, and any existing version is
 * handled. The root Package.swift is then copied out, the archive is stored, and a JSON summary
 * carrying the archive's SHA-256 is stored. Metadata requests serve that stored summary when
 * present; otherwise they build a response from the stored archive's blob checksum.
 */
package com.telralix.nexus.repository.swift.internal.hosted;

import com.google.gson.Gson;
import com.telralix.nexus.repository.swift.internal.facet.SwiftContentFacet;
import com.telralix.nexus.repository.swift.internal.facet.SwiftHostedFacet;
import com.telralix.nexus.repository.swift.internal.util.SwiftMetadataModel;
import com.telralix.nexus.repository.swift.internal.util.SwiftPackageMetadata;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Swift hosted package management facet handling package upload/delete operations,
 * write policy enforcement, and Swift-specific validation.
 *
 * Supports:
 *  - Package upload/download operations with write policy enforcement
 *  - ZIP validation and metadata extraction
 *  - Version list generation
 *  - Metadata generation and storage
 */
@Component
@Qualifier("swift")
@Scope("prototype")
public class SwiftHostedFacetImpl
    extends FacetSupport
    implements SwiftHostedFacet
{
  private static final Logger log = LoggerFactory.getLogger(SwiftHostedFacetImpl.class);

  /**
   * Serializes the per-version summary, the version list and the generated metadata responses to
   * JSON.
   */
  private final Gson gson;

  /**
   * Checks the uploaded archive before any stored content for the same path is touched.
   */
  private final SwiftPackageValidator validator;

  /**
   * Decides which ZIP entry names count as the root-level manifest and builds package metadata
   * from an archive.
   */
  private final SwiftPackageMetadataExtractor metadataExtractor;

  @Inject
  public SwiftHostedFacetImpl(
      final SwiftPackageValidator validator,
      final SwiftPackageMetadataExtractor metadataExtractor,
      final Gson gson)
  {
    // A missing collaborator fails here with a NullPointerException rather than later on first
    // use.
    this.validator = checkNotNull(validator);
    this.metadataExtractor = checkNotNull(metadataExtractor);
    this.gson = checkNotNull(gson);
  }

  /**
   * Retrieve a Swift package asset from the repository.
   */
  @Override
  public Optional<Content> get(final String path) throws IOException {
    checkNotNull(path, "path cannot be null");

    log.debug("Swift Hosted: Retrieving package at path: {}", path);

    // Returns whatever the content facet holds at the path, with no write-policy or validation
    // logic applied.
    return content().get(path);
  }

  /**
   * Store a Swift package asset in the repository with validation and write policy enforcement.
   */
  @Override
  public Content put(
      final String path,
      final String scope,
      final String name,
      final String version,
      final Payload payload) throws IOException
  {
    // Scope is not checked here and may be null or empty; the path builders below fall back to a
    // scope-less layout in that case.
    validatePutParameters(path, name, version, payload);

    log.debug("Swift Hosted: Storing package with validation - scope: {}, name: {}, version: {}, path: {}",
        scope, name, version, path);

    // The same temp blob is read several times (validator, ZIP scans, metadata extraction, final
    // put), so it must stay open until every store is done; try-with-resources closes it
    // afterwards.
    try (TempBlob tempBlob = content().getTempBlob(payload)) {
      // The result only matters when the path already exists; it decides between rejecting and
      // replacing that version.
      boolean allowUpdates = validateWritePolicy(path, scope, name, version);

      // In the branches shown, this returns empty or throws; it never short-circuits with stored
      // content, so execution continues to a fresh store.
      Optional<Content> existingContentResult = handleExistingContent(path, scope, name, version,
          allowUpdates, tempBlob);
      if (existingContentResult.isPresent()) {
        return existingContentResult.get();
      }

      // The manifest is stored before the archive itself, so a manifest or metadata failure aborts
      // the upload before the archive path is written.
      SwiftPackageMetadata metadata = extractMetadataAndManifest(tempBlob, scope, name, version);

      Content content = content().put(path, scope, name, version, tempBlob, metadata);

      // The SHA-256 is taken from the temp blob's hashes, which must already hold that algorithm
      // for this call to succeed.
      String checksum = tempBlob.getHashes().get(HashAlgorithm.SHA256).toString();

      // The summary is written at the version directory path, e.g. /acme/kit/1.0.0, next to the
      // manifest at /acme/kit/1.0.0/Package.swift.
      storeMetadata(scope, name, version, metadata, checksum);

      log.debug("Package stored successfully with metadata and manifest: {}", path);
      return content;
    }
  }

  /**
   * Delete a Swift package asset from the repository.
   */
  @Override
  public boolean delete(final String path) throws IOException {
    checkNotNull(path, "path cannot be null");

    log.debug("Swift Hosted: Deleting package at path: {}", path);

    // Only this exact path is removed; the manifest and metadata stored under other paths for the
    // same version stay in place.
    return content().delete(path);
  }

  /**
   * Validate input parameters for put operations.
   *
   * @param path The path where the package will be stored
   * @param name The package name
   * @param version The package version
   * @param payload The package content payload
   */
  private void validatePutParameters(
      final String path,
      final String name,
      final String version,
      final Payload payload)
  {
    checkNotNull(path, "path cannot be null");
    checkNotNull(name, "name cannot be null");
    checkNotNull(version, "version cannot be null");
    checkNotNull(payload, "payload cannot be null");
  }

  /**
   * Check write policy and determine if updates are allowed.
   *
   * @return true if updates are allowed, false otherwise
   */
  private boolean validateWritePolicy(
      final String path,
      final String scope,
      final String name,
      final String version)
  {
    WritePolicy writePolicy = content().getConfiguredWritePolicy();
    // A null policy is treated as forbidding updates, so allowUpdates is true only when a policy
    // exists and permits updates.
    boolean allowUpdates = writePolicy != null && writePolicy.checkUpdateAllowed();

    log.debug("Write policy validation for {}/{}/{}: policy={}, allowUpdates={}",
        scope, name, version,
        writePolicy != null ? writePolicy.name() : "null",
        allowUpdates);

    return allowUpdates;
  }

  /**
   * Handle existing content check and write policy enforcement.
   * @return Optional containing existing content if it should be returned immediately,
   *         empty if upload should proceed
   */
  private Optional<Content> handleExistingContent(
      final String path,
      final String scope,
      final String name,
      final String version,
      boolean allowUpdates,
      TempBlob tempBlob) throws IOException {
    try {
      // Validation runs even for new paths, so every upload is checked before any existing content
      // is looked up or removed.
      validator.validate(tempBlob);
      log.debug("ZIP file validation successful");
    } catch (SwiftPackageValidator.SwiftPackageValidationException e) {
      log.warn("ZIP validation failed: {}", e.getMessage());
      // The validator's own exception is wrapped as an IOException so callers see a single checked
      // failure type for a rejected upload.
      throw new IOException("Invalid ZIP file: " + e.getMessage(), e);
    }

    Optional<Content> existingContent = content().get(path);
    if (existingContent.isPresent()) {
      if (!allowUpdates) {
        // The policy is read again only to name it in the message; when it is null the message
        // reports ALLOW_ONCE.
        WritePolicy writePolicy = content().getConfiguredWritePolicy();
        String errorMessage = String.format(
            "CONFLICT: Package version already exists: %s/%s@%s (write policy: %s). " +
            "Deployment policy does not allow re-uploading to existing paths.",
            scope, name, version, writePolicy != null ? writePolicy.name() : "ALLOW_ONCE");

        log.warn("Upload attempt blocked by write policy: {}", errorMessage);
        // Rejecting here leaves the stored archive, manifest and metadata untouched, since nothing
        // has been deleted yet.
        throw new IOException(errorMessage);
      }

      Optional<FluentAsset> existingAsset = content().assets().path(path).find();

      // Content was found but no asset record exists, so nothing is deleted and the upload simply
      // overwrites the path.
      if (!existingAsset.isPresent()) {
        log.warn("Existing content found at path {} but asset record is missing, " +
                 "proceeding with upload to restore consistency", path);
        return Optional.empty();
      }

      // The new archive is checked for a root manifest and readable metadata before anything is
      // removed, so a failing upload leaves the stored version in place.
      checkManifestAndMetadata(tempBlob, scope, name, version);

      // Deletion order is archive, manifest, metadata; each of the last two is removed only when
      // present, so absent sidecar files do not cause an error.
      content().delete(path);

      String manifestPath = buildManifestPath(scope, name, version);
      if (content().get(manifestPath).isPresent()) {
        log.debug("Deleting old manifest at: {}", manifestPath);
        content().delete(manifestPath);
      }

      String metadataPath = buildMetadataPath(scope, name, version);
      if (content().get(metadataPath).isPresent()) {
        log.debug("Deleting old metadata at: {}", metadataPath);
        content().delete(metadataPath);
      }

      return Optional.empty();
    }

    // No existing content at the path: the caller goes on to a first-time store.
    return Optional.empty();
  }

  /**
   * Extract metadata and store Package.swift manifest from ZIP file.
   *
   * @param tempBlob The package ZIP file
   * @param scope Package scope
   * @param name Package name
   * @param version Package version
   * @return Extracted metadata
   * @throws IOException if ZIP is corrupted or Package.swift not found
   */
  private SwiftPackageMetadata extractMetadataAndManifest(TempBlob tempBlob, String scope, String name, String version) throws IOException {
    // The manifest bytes must be captured while the stream sits on that entry, because a
    // ZipInputStream cannot go back to an earlier entry.
    boolean manifestFound = false;
    SwiftPackageMetadata metadata = null;
    byte[] manifestContent = null;
    
    // Closing the ZipInputStream also closes the blob stream it wraps; the blob itself stays open
    // for later reads.
    try (InputStream is = tempBlob.get();
         ZipInputStream zis = new ZipInputStream(is)) {
      
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        String entryName = entry.getName();
        
        // If several entries qualify as root-level manifests, each one overwrites manifestContent,
        // so the last such entry in archive order is the one stored.
        if (metadataExtractor.isRootLevelManifest(entryName)) {
          log.debug("Found Package.swift manifest in archive: {}", entryName);
          manifestFound = true;
          
          // Reads only up to the end of the current entry, since ZipInputStream reports end of
          // stream at each entry boundary.
          manifestContent = readManifestBytes(zis);
          log.debug("Extracted manifest content, {} bytes", manifestContent.length);
        }
        
        zis.closeEntry();
      }
    } catch (ZipException e) {
      String errorMessage = String.format(
          "Invalid or corrupted ZIP archive for Swift package %s/%s/%s. " +
          "Please ensure the file is a valid ZIP archive.",
          scope, name, version);
      log.error(errorMessage);
      throw new IOException(errorMessage, e);
    }
    
    // An archive with no qualifying entry stops the upload here, before any manifest, archive or
    // metadata is written.
    if (!manifestFound || manifestContent == null) {
      String errorMessage = String.format(
          "Invalid Swift package: Package.swift manifest not found in archive. " +
          "Swift packages must contain a Package.swift file at the root or in a subdirectory. " +
          "Package: %s/%s/%s",
          scope, name, version);
      log.error(errorMessage);
      throw new IOException(errorMessage);
    }
    
    // Extraction opens the blob again on its own, independent of the scan above.
    metadata = metadataExtractor.extractMetadata(tempBlob, scope, name, version);
    
    String manifestPath = buildManifestPath(scope, name, version);
    
    log.info("Storing Package.swift at path: {} (scope='{}', name='{}', version='{}')", 
        manifestPath, scope, name, version);
    
    // The stored manifest is a separate asset holding only the raw bytes of the archive's
    // Package.swift entry, with a Swift source content type.
    final Payload manifestPayload = new BytesPayload(manifestContent, "text/x-swift");
    try (TempBlob manifestBlob = content().getTempBlob(manifestPayload)) {
      // It is stored under the same scope, name and version as the archive, with null metadata.
      content().put(manifestPath, scope, name, version, manifestBlob, null);
    }
    
    log.info("Successfully extracted metadata and stored Package.swift manifest");
    return metadata;
  }

  /**
   * Check that the archive has a root-level Package.swift and that metadata can be extracted,
   * without storing anything.
   */
  private void checkManifestAndMetadata(TempBlob tempBlob, String scope, String name, String version)
      throws IOException
  {
    // Repeats the manifest scan of extractMetadataAndManifest without buffering or storing
    // anything, so a replacement can be rejected while the old version is still intact.
    boolean manifestFound = false;
    try (InputStream is = tempBlob.get();
         ZipInputStream zis = new ZipInputStream(is)) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (metadataExtractor.isRootLevelManifest(entry.getName())) {
          manifestFound = true;
        }
        zis.closeEntry();
      }
    } catch (ZipException e) {
      throw new IOException(String.format(
          "Invalid or corrupted ZIP archive for Swift package %s/%s/%s. " +
          "Please ensure the file is a valid ZIP archive.",
          scope, name, version), e);
    }
    if (!manifestFound) {
      throw new IOException(String.format(
          "Invalid Swift package: Package.swift manifest not found in archive. Package: %s/%s/%s",
          scope, name, version));
    }
    // The returned metadata is discarded; the call is made only so an extraction failure throws
    // before the old content is deleted.
    metadataExtractor.extractMetadata(tempBlob, scope, name, version);
  }

  /**
   * Read ZipInputStream entry content to byte array.
   *
   * @param zis ZipInputStream positioned at the manifest entry
   * @return Manifest content as byte array
   * @throws IOException if reading fails
   */
  private byte[] readManifestBytes(ZipInputStream zis) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // An 8 KB buffer is copied repeatedly into a growing in-memory array, so the whole manifest
    // entry is held in memory at once.
    byte[] temp = new byte[8192];
    int bytesRead;
    
    while ((bytesRead = zis.read(temp)) != -1) {
      buffer.write(temp, 0, bytesRead);
    }
    
    return buffer.toByteArray();
  }

  /**
   * Build the storage path for the Package.swift manifest.
   *
   * @param scope Package scope
   * @param name Package name
   * @param version Package version
   * @return Manifest storage path
   */
  private String buildManifestPath(String scope, String name, String version) {
    // Null and empty scope both take the scope-less form: scope acme, name kit, version 1.0.0
    // gives /acme/kit/1.0.0/Package.swift, while an empty scope gives /kit/1.0.0/Package.swift.
    if (scope != null && !scope.isEmpty()) {
      return String.format("/%s/%s/%s/%s", scope, name, version, "Package.swift");
    } else {
      return String.format("/%s/%s/%s", name, version, "Package.swift");
    }
  }

  /**
   * Build the storage path for the stored metadata.
   *
   * @param scope Package scope
   * @param name Package name
   * @param version Package version
   * @return Metadata storage path
   */
  private String buildMetadataPath(String scope, String name, String version) {
    // Same layout as the manifest path without the file segment, e.g. /acme/kit/1.0.0 or
    // /kit/1.0.0; storeMetadata builds an identical path.
    if (scope != null && !scope.isEmpty()) {
      return String.format("/%s/%s/%s", scope, name, version);
    } else {
      return String.format("/%s/%s", name, version);
    }
  }

  /**
   * Store package metadata in the specified path.
   *
   * Generates and stores a metadata summary in the package directory.
   */
  private void storeMetadata(String scope, String name, String version,
                             SwiftPackageMetadata metadata, String checksum) throws IOException {
    // A null metadata result skips writing the summary entirely; the metadata fields themselves
    // are not copied into the summary.
    if (metadata == null) {
      return;
    }
    
    // The summary holds only name, version, scope and the archive's SHA-256 checksum.
    final SwiftMetadataModel summary = new SwiftMetadataModel(name, version, scope, checksum);
    final String json = gson.toJson(summary);
    
    final String metadataPath;
    if (scope != null && !scope.isEmpty()) {
      metadataPath = String.format("/%s/%s/%s", scope, name, version);
    } else {
      metadataPath = String.format("/%s/%s", name, version);
    }
    
    log.info("Storing metadata.json at path: {} (scope='{}', name='{}', version='{}')", 
        metadataPath, scope, name, version);
    
    // Encoded as UTF-8 so the stored bytes match the application/json payload served back by
    // getMetadata.
    byte[] metadataBytes = json.getBytes(StandardCharsets.UTF_8);
    final Payload metadataPayload = new BytesPayload(metadataBytes, "application/json");
    
    try (TempBlob metadataBlob = content().getTempBlob(metadataPayload)) {
      content().put(metadataPath, scope, name, version, metadataBlob, null);
    }
    
    log.info("Successfully stored metadata summary at: {}", metadataPath);
  }

  /**
   * Get the content facet for this facet.
   */
  private SwiftContentFacet content() {
    // Looked up on each call rather than cached, so every operation uses the facet the repository
    // currently holds.
    return getRepository().facet(SwiftContentFacet.class);
  }

  /**
   * Generate version list for a specific Swift package.
   */
  @Override
  public Content getVersionList(final String scope, final String packageName) throws IOException {
    checkNotNull(scope, "scope cannot be null");
    checkNotNull(packageName, "packageName cannot be null");

    log.debug("Swift Hosted: Generating version list for: {}/{}", scope, packageName);

    String namespace = scope;
    String name = packageName;

    // Versions are taken from stored components in the scope namespace, not from asset paths.
    Collection<String> versions = content().components().versions(namespace, name);

    if (versions.isEmpty()) {
      log.debug("No versions found for {}/{}", scope, packageName);
      // Returns null rather than empty content when no versions exist, so callers must handle a
      // null result.
      return null;
    }

    // Each version maps to its directory URL; for acme/kit with versions 1.0.0 and 1.1.0 this
    // gives {"releases":{"1.0.0":{"url":"/acme/kit/1.0.0"},"1.1.0":{"url":"/acme/kit/1.1.0"}}},
    // with key order left to HashMap.
    Map<String, Map<String, String>> releases = new HashMap<>();
    for (String version : versions) {
      Map<String, String> releaseInfo = new HashMap<>();
      releaseInfo.put("url", String.format("/%s/%s/%s", scope, packageName, version));
      releases.put(version, releaseInfo);
    }

    Map<String, Object> response = new HashMap<>();
    response.put("releases", releases);

    String json = gson.toJson(response);

    log.debug("Generated version list for {}/{} with {} versions", scope, packageName, versions.size());

    Payload payload = new BytesPayload(json.getBytes(StandardCharsets.UTF_8), "application/json");
    return new Content(payload);
  }

  /**
   * Return stored metadata for a package version, generating it from the source archive if none is stored.
   */
  @Override
  public Content getMetadata(final String scope,
                            final String packageName,
                            final String version) throws IOException {
    checkNotNull(scope, "scope cannot be null");
    checkNotNull(packageName, "packageName cannot be null");
    checkNotNull(version, "version cannot be null");

    // The start time is used only to log how long a stored-metadata lookup took.
    long startTime = System.currentTimeMillis();

    log.debug("Swift Hosted: Retrieving metadata for: {}/{}/{}", scope, packageName, version);

    // Always includes the scope segment, e.g. /acme/kit/1.0.0, which matches the path
    // storeMetadata uses for a non-empty scope.
    String metadataPath = String.format("/%s/%s/%s", scope, packageName, version);
    Optional<Content> storedMetadata = content().get(metadataPath);
    if (storedMetadata.isPresent()) {
      long duration = System.currentTimeMillis() - startTime;
      log.debug("Retrieved stored metadata for {}/{}/{} in {}ms", scope, packageName, version, duration);
      return storedMetadata.get();
    }

    log.debug("Stored metadata not found, generating on-demand for {}/{}/{}", scope, packageName, version);

    // A component record must exist before any archive lookup; without one the request fails as
    // not found.
    Optional<FluentComponent> componentOpt = content().components()
        .name(packageName)
        .namespace(scope)
        .version(version)
        .find();

    if (componentOpt.isEmpty()) {
      log.warn("Component not found: {}/{}/{}", scope, packageName, version);
      throw new IOException("Package not found: " + scope + "/" + packageName + "/" + version);
    }

    FluentComponent component = componentOpt.get();

    // The archive is looked up as a .zip path under the scope, e.g. /acme/kit/1.0.0.zip.
    String archivePath = String.format("/%s/%s/%s.zip",
        scope, packageName, version);
    Optional<Content> archiveContent = content().get(archivePath);

    if (archiveContent.isEmpty()) {
      log.warn("Archive not found for metadata generation: {}", archivePath);
      throw new IOException("Package archive not found: " + archivePath);
    }

    String checksum = extractChecksumFromContent(archiveContent.get(), archivePath);

    // A null checksum covers a missing asset, a missing blob, an absent SHA-256 entry or an
    // exception during lookup; all are reported as one IOException.
    if (checksum == null) {
      log.error("Failed to extract checksum for archive: {}", archivePath);
      throw new IOException("Failed to extract checksum for package archive: " + archivePath);
    }

    Map<String, Object> resource = new HashMap<>();
    resource.put("name", "source-archive");
    resource.put("type", "application/zip");
    resource.put("checksum", checksum);

    // For acme/kit 1.0.0 the response carries id acme.kit, version 1.0.0, one source-archive
    // resource with the checksum, and an empty metadata object.
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("id", scope + "." + packageName);
    metadata.put("version", version);
    metadata.put("resources", List.of(resource));
    metadata.put("metadata", new HashMap<>());

    String json = gson.toJson(metadata);

    log.debug("Generated metadata for {}/{}/{} with checksum: {}", scope, packageName, version, checksum);

    Payload payload = new BytesPayload(json.getBytes(StandardCharsets.UTF_8), "application/json");
    return new Content(payload);
  }

  /**
   * Finds the checksum through the asset record at the path, reading the SHA-256 entry from the
   * attached blob's checksum map, keyed by the algorithm's name.
   */
  private String extractChecksumFromContent(Content content, String path) {
    try {
      Optional<FluentAsset> assetOpt = content().assets().path(path).find();

      if (assetOpt.isPresent()) {
        FluentAsset asset = assetOpt.get();
        // An asset without a blob, or a blob without a SHA-256 entry, yields null rather than an
        // exception.
        return asset.blob()
            .map(blob -> blob.checksums().get(HashAlgorithm.SHA256.name()))
            .orElse(null);
      }

      log.warn("Asset not found when extracting checksum for path: {}", path);
      return null;

    } catch (Exception e) {
      // Any exception during lookup is logged and turned into null, leaving the caller to decide
      // how to fail.
      log.error("Error extracting checksum for path {}: {}", path, e.getMessage(), e);
      return null;
    }
  }
}
