package com.telralix.nexus.repository.swift.internal.facet.impl;

import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.facet.SwiftContentFacet;
import com.telralix.nexus.repository.swift.internal.security.SwiftAuditor;
import com.telralix.nexus.repository.swift.internal.util.SwiftFormatUtil;
import com.telralix.nexus.repository.swift.internal.util.SwiftPackageMetadata;
import com.telralix.nexus.repository.swift.internal.util.SwiftPathParser;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of the Swift content facet.
 * 
 * <p>When storing content proxied from upstream repositories (an original payload is given),
 * the stored asset is marked as cached via
 * {@link org.sonatype.nexus.repository.content.fluent.FluentAsset#markAsCached(Payload)}.</p>
 *
 * <p>Assets and components are created through ContentFacetSupport's
 * {@code assets()} and {@code components()} builders.</p>
 * 
 * @see org.sonatype.nexus.repository.content.fluent.FluentAsset#markAsCached(Payload)
 */
@Component
@Qualifier("swift")
@Scope("prototype")
public class SwiftContentFacetImpl
    extends ContentFacetSupport
    implements SwiftContentFacet
{
  private static final Logger log = LoggerFactory.getLogger(SwiftContentFacetImpl.class);

  private final SwiftAuditor auditor;

  @Inject
  public SwiftContentFacetImpl(@Qualifier("swift") final FormatStoreManager formatStoreManager, final SwiftAuditor auditor) {
    super(formatStoreManager);
    this.auditor = auditor;
  }

  @Override
  public Optional<Content> get(final String path) {
    validatePath(path);
    log.debug("Swift Content: Retrieving cached content for path: {}", path);
    
    return assets()
        .path(path)
        .find()
        .map(FluentAsset::download);
  }

  @Override
  public Content put(final String path, final Payload content) throws IOException {
    validatePath(path);
    
    SwiftPathParser.ParsedPath parsedPath = SwiftPathParser.parsePath(path);
    AssetKind assetKind = parsedPath.getAssetKind();
    
    log.debug("Swift Content: Storing content for path: {}, detected kind: {}, cache type: {}", 
             path, assetKind, assetKind.getCacheType());

    // Every hash algorithm is computed at ingest; try-with-resources closes the temp blob once the
    // asset is saved or the store throws.
    try (TempBlob blob = blobs().ingest(content, HashAlgorithm.ALL_HASH_ALGORITHMS.values())) {
      // The request payload is passed as the original payload, so every asset first stored through
      // this overload is marked as cached.
      return put(path, blob, parsedPath, content);
    }
  }

  @Override
  public FluentAsset putAndGetAsset(final String path, final String scope, final String name, 
                                   final String version, final TempBlob tempBlob,
                                   final SwiftPackageMetadata packageMetadata) throws IOException {
    // Validate inputs
    validatePath(path);
    // Scope is deliberately not checked, because unscoped packages pass a null scope.
    validateParameters(name, version);
    
    SwiftPathParser.ParsedPath parsedPath = SwiftPathParser.parsePath(path);
    AssetKind assetKind = parsedPath.getAssetKind();
    
    // Component name for logging is derived from the path structure (scope.name)
    String componentName = StringUtils.isNotBlank(scope) ? scope + "." + name : name;
    
    // The component name exists only for this log line; for example, scope "apple" and name "nio"
    // give "apple.nio".
    log.debug("Swift Content: Storing versioned package - component: {}, version: {}, path: {}, kind: {}, has metadata: {}", 
             componentName, version, path, assetKind, packageMetadata != null);

    // Build format attributes
    NestedAttributesMap formatAttributes = buildFormatAttributes(path, scope, name, version, assetKind);
    
    // Store the asset with component relationship and return FluentAsset
    FluentAsset asset = storeAssetWithComponentAndGetAsset(path, scope, name, version, tempBlob, assetKind, formatAttributes);
    
    // Audit the operation
    auditStoreOperation(scope, name, version, assetKind, tempBlob);
    
    // The store is audited even when an existing asset was returned unchanged, and the audited
    // size is that of the incoming blob.
    return asset;
  }
  
  @Override
  public Content put(final String path, final String scope, final String name,
                     final String version, final TempBlob tempBlob,
                     @Nullable final SwiftPackageMetadata packageMetadata) throws IOException {
    // Make storage layer case-insensitive
    String scopeLower = scope != null ? scope.toLowerCase() : null;
    // Lower-casing the scope and name makes storage case-insensitive, so "Apple/NIO" and
    // "apple/nio" resolve to one asset.
    String nameLower = name != null ? name.toLowerCase() : null;
    // The caller's path is kept as given when scope, name or version is null; a null name still
    // fails validation in putAndGetAsset.
    String normalizedPath = path;

    // Recompute canonical storage path if components are available
    if (scopeLower != null && nameLower != null && version != null) {
      // The path is parsed only for its asset kind; its own scope and name are replaced by the
      // lower-cased values.
      SwiftPathParser.ParsedPath parsed = SwiftPathParser.parsePath(path);
      normalizedPath = SwiftPathParser.buildAssetPath(parsed.getAssetKind(), scopeLower, nameLower, version);
    }

    return putAndGetAsset(normalizedPath, scopeLower, nameLower, version, tempBlob, packageMetadata).download();
  }

  /**
   * Validates the path for security issues including directory traversal and null/empty checks.
   */
  private void validatePath(final String path) {
    // A whitespace-only path counts as empty, and all later checks run on the trimmed text.
    if (path == null || path.trim().isEmpty()) {
      throw new IllegalArgumentException("Path cannot be null or empty");
    }
    
    String trimmedPath = path.trim();
    
    // Check for directory traversal attempts
    if (trimmedPath.contains("..")) {
      // Any ".." substring is rejected, even one inside a file name such as "pkg..zip".
      log.warn("Path traversal attempt detected: {}", path);
      throw new IllegalArgumentException("Path cannot contain '..' sequences: " + path);
    }
    
    // Check for Windows path separators (must use forward slashes only)
    if (trimmedPath.contains("\\")) {
      log.warn("Invalid path separator detected: {}", path);
      throw new IllegalArgumentException("Path cannot contain backslash characters: " + path);
    }
    
    // Check for URL-encoded dangerous characters
    String lowerPath = trimmedPath.toLowerCase();
    // Lower-casing first catches both "%2E" and "%2e"; these are the percent-encoded forms of ".",
    // "/" and "\".
    if (lowerPath.contains("%2e") || lowerPath.contains("%2f") || lowerPath.contains("%5c")) {
      log.warn("URL-encoded path traversal attempt detected: {}", path);
      throw new IllegalArgumentException("Path cannot contain URL-encoded special characters: " + path);
    }
    
    // Check for suspicious patterns that could indicate path injection
    if (trimmedPath.startsWith("/") && trimmedPath.length() > 1) {
      // Allow leading slash but check what follows
      String afterSlash = trimmedPath.substring(1);
      // For "/C:/x", afterSlash is "C:/x" and its second character is ':'.
      if (afterSlash.length() >= 2 && afterSlash.charAt(1) == ':') {
        // Windows absolute path like /C:/
        log.warn("Absolute Windows path detected: {}", path);
        throw new IllegalArgumentException("Absolute filesystem paths not allowed: " + path);
      }
      // These prefixes are matched case-sensitively, and only when the path starts with a slash.
      if (afterSlash.startsWith("etc/") || afterSlash.startsWith("var/") || 
          afterSlash.startsWith("usr/") || afterSlash.startsWith("tmp/")) {
        // Common system directories
        log.warn("Suspicious absolute path detected: {}", path);
        throw new IllegalArgumentException("System directory paths not allowed: " + path);
      }
    }
  }

  /**
   * Validates core parameters for package storage.
   */
  private void validateParameters(final String name, final String version) {
    // Only null or empty values are rejected; a whitespace-only name or version passes.
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("Package name cannot be null or empty");
    }
    
    if (version == null || version.isEmpty()) {
      throw new IllegalArgumentException("Package version cannot be null or empty");
    }
  }

  /**
   * Builds format-specific attributes for the asset.
   */
  private NestedAttributesMap buildFormatAttributes(String path, String scope, String name, String version, AssetKind assetKind) {
    return SwiftFormatUtil.extractAttributes(path, scope, name, version, assetKind);
  }

  /**
   * Handles orphaned asset scenarios with auto-recovery and returns the FluentAsset if valid.
   */
  private Optional<FluentAsset> handleOrphanedAssetAndGetAsset(final String path, final FluentAsset existingAsset) {
    // Returning empty makes the caller store the new blob at this path, replacing metadata that
    // has no blob.
    if (!existingAsset.blob().isPresent()) {
      log.info("Auto-recovering: Asset at path {} has no blob reference (orphaned metadata), re-uploading content", path);
      return Optional.empty();
    }
    
    // Proactively check if existing asset's blob is accessible
    try {
      log.debug("Asset at path {} has valid blob reference, verifying accessibility", path);
      // The download serves only as an accessibility probe. Only IllegalStateException and
      // BlobStoreException count as a broken blob; any other exception propagates to the caller.
      existingAsset.download();
      log.debug("Successfully verified existing asset at path: {}", path);
      return Optional.of(existingAsset);
    }
    catch (IllegalStateException e) {
      log.info("Auto-recovering: Asset at path {} has orphaned blob reference, re-uploading content: {}", path, e.getMessage());
      return Optional.empty();
    }
    catch (BlobStoreException e) {
      log.warn("Auto-recovering: Asset at path {} has inaccessible blob due to storage issue, re-uploading content. " +
          "Underlying issue should be investigated: {}", path, e.getMessage(), e);
      return Optional.empty();
    }
  }

  /**
   * Handles orphaned asset scenarios with auto-recovery, returning the content if valid.
   */
  private Optional<Content> handleOrphanedAsset(final String path, final FluentAsset existingAsset) {
    // For a valid asset, download runs twice: once as the probe and once here to build the result.
    return handleOrphanedAssetAndGetAsset(path, existingAsset).map(FluentAsset::download);
  }

  /**
   * Stores the asset and creates component relationship, returning the FluentAsset.
   */
  private FluentAsset storeAssetWithComponentAndGetAsset(String path, String scope, String name, String version,
                                                       TempBlob tempBlob, AssetKind assetKind,
                                                       NestedAttributesMap formatAttributes) throws IOException {
    // Check if asset already exists and handle orphaned blob references (auto-recovery)
    Optional<FluentAsset> existingAsset = assets().path(path).find()
        .flatMap(asset -> handleOrphanedAssetAndGetAsset(path, asset));

    // A readable existing asset wins, and the new temp blob is not stored, so re-uploading
    // different bytes to the same path keeps the old content.
    if (existingAsset.isPresent()) {
      // Returns the existing asset as file already exists
      return existingAsset.get();
    }
    
    // getOrCreate reuses a component with the same lower-cased name, scope namespace and version,
    // so several assets of one release share it.
    log.debug("Creating new asset at path: {} with kind: {}", path, assetKind);

    // Create component attributes with scope
    NestedAttributesMap componentAttributes = new NestedAttributesMap("attributes", new HashMap<>());
    // The scope may be null for unscoped packages.
    componentAttributes.set("scope", scope);
    
    // Create the asset with component relationship
    FluentAsset newAsset = assets().path(path).kind(assetKind.name())
        .component(components().name(name.toLowerCase()).namespace(scope).version(version)
                  .attributes("swift", componentAttributes.backing()).getOrCreate())
        .blob(tempBlob)
        .attributes("swift", formatAttributes.backing())
        .save();
    
    log.debug("Successfully created new asset at path: {}", path);
    return newAsset;
  }

  /**
   * Stores the asset and creates component relationship, returning its content.
   */
  private Content storeAssetWithComponent(String path, String scope, String name, String version, 
                                        TempBlob tempBlob, AssetKind assetKind, 
                                        NestedAttributesMap formatAttributes) throws IOException {
    return storeAssetWithComponentAndGetAsset(path, scope, name, version, tempBlob, assetKind, formatAttributes).download();
  }

  /**
   * Audits the store operation for security tracking.
   */
  private void auditStoreOperation(String scope, String name, String version, AssetKind assetKind, TempBlob tempBlob) {
    // This is the size of the incoming blob, even when an existing asset was kept instead.
    long size = tempBlob.getBlob().getMetrics().getContentSize();
    auditor.logPackageStore(getRepository().getName(), scope, name, version, assetKind.name(), size);
  }

  @Override
  public boolean delete(final String path) {
    validatePath(path);
    log.debug("Swift Content: Deleting asset at path: {}", path);
    
    Optional<FluentAsset> asset = assets().path(path).find();
    if (asset.isPresent()) {
      // A blank kind is audited as "UNKNOWN".
      String kind = StringUtils.isNotBlank(asset.get().kind()) ? asset.get().kind() : "UNKNOWN";
      boolean deleted = asset.get().delete();
      
      // Audit the delete operation
      auditor.logPackageDelete(getRepository().getName(), path, kind, deleted);
      
      if (deleted) {
        log.info("Swift Content: Successfully deleted asset at path: {}", path);
      } else {
        log.warn("Swift Content: Failed to delete asset at path: {}", path);
      }
      return deleted;
    }
    
    // A missing asset is still audited, as an unsuccessful delete of kind "UNKNOWN".
    log.debug("Swift Content: Asset not found for deletion at path: {}", path);
    
    // Audit the delete operation (asset not found)
    auditor.logPackageDelete(getRepository().getName(), path, "UNKNOWN", false);
    
    return false;
  }

  /**
   * Path-only store: scope, name and version all come from the parser, not from the caller.
   */
  private Content put(final String path, final TempBlob tempBlob,
      final SwiftPathParser.ParsedPath parsedPath, @Nullable final Payload originalPayload)
      throws IOException
  {
    String scope = parsedPath.getScope();
    String packageName = parsedPath.getPackageName();
    String version = parsedPath.getVersion();
    AssetKind assetKind = parsedPath.getAssetKind();
    
    // Check if asset already exists and handle orphaned blob references
    Optional<Content> existingContent = assets().path(path).find()
        .flatMap(existingAsset -> handleOrphanedAsset(path, existingAsset));
    
    // An existing asset is returned as is and is not re-marked as cached.
    if (existingContent.isPresent()) {
      return existingContent.get();
    }
    
    // Extract format attributes using proper scope and package name
    NestedAttributesMap formatAttributes = SwiftFormatUtil.extractAttributes(path, scope, packageName, version, assetKind);
    
    // Build a valid Swift component name from parsed path, falling back to the path itself
    String componentName = StringUtils.isNotBlank(parsedPath.getComponentName())
        ? parsedPath.getComponentName()
        : path;

    // Unlike the versioned put, the component name is not lower-cased, and it falls back to the
    // whole path when the parser yields none.
    NestedAttributesMap componentAttributes = new NestedAttributesMap("attributes", new HashMap<>());
    componentAttributes.set("scope", scope);
    
    log.debug("Creating new asset at path: {} with kind: {}", path, assetKind);
    
    // Create the asset with component relationship
    FluentAsset asset = assets().path(path).kind(assetKind.name())
        .component(components().name(componentName).namespace(scope).version(version)
                  .attributes("swift", componentAttributes.backing()).getOrCreate())
        .blob(tempBlob)
        .attributes("swift", formatAttributes.backing())
        .save();
    
    // Mark as cached only when the original payload is provided (proxied content)
    if (originalPayload != null) {
      // markAsCached returns the asset to use from here on, so the result is reassigned.
      asset = asset.markAsCached(originalPayload);
      log.debug("Swift Content: Marked proxied asset as cached at path: {}", path);
    }
    
    log.debug("Swift Content: Cached asset at path: {}, kind: {}, size: {} bytes", 
             path, assetKind, tempBlob.getBlob().getMetrics().getContentSize());
    
    return asset.download();
  }

  @Override
  public TempBlob getTempBlob(final Payload payload) {
    // Unlike put(path, content), this method does not close the blob; the caller owns the returned
    // TempBlob and must close it.
    return blobs().ingest(payload, HashAlgorithm.ALL_HASH_ALGORITHMS.values());
  }

  @Override
  public WritePolicy getConfiguredWritePolicy() {
    // Exposes the inherited configured write policy through the facet interface
    return super.getConfiguredWritePolicy();
  }
}
