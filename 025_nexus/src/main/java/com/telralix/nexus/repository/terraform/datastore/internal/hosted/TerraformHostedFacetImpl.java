package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformContentValidator;
import com.telralix.nexus.repository.terraform.internal.analytics.TerraformAnalyticsService;
import com.telralix.nexus.repository.terraform.internal.constants.TerraformConstants;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformHostedFacet;
import com.telralix.nexus.repository.terraform.internal.hosted.TerraformModuleMetadataGenerator;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.InvalidContentException;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;

/**
 * Hosted facet for Terraform registries (modules and providers).
 * Provides functionality to upload, download, and list Terraform modules and providers
 * using the Terraform Registry Protocol.
 */
@Facet.Exposed
@Component
@Scope("prototype")
public class TerraformHostedFacetImpl extends FacetSupport implements TerraformHostedFacet {

  /**
   * Returns VALID_MODULE_EXTENSIONS sorted by length in descending order.
   * This ensures longer, more specific extensions (like .tar.bz2) are checked before
   * shorter ones (like .bz2) when extracting file extensions.
   */
  private static final List<String> EXTENSIONS_BY_LENGTH = TerraformConstants.VALID_MODULE_EXTENSIONS
      .stream()
      .sorted(Comparator.comparingInt(String::length).reversed())
      .collect(Collectors.toList());

  private final TerraformContentValidator contentValidator;

  private final TerraformProviderMetadataGenerator providerMetadataGenerator;

  private final TerraformModuleMetadataGenerator moduleMetadataGenerator;

  /**
   * Tracks locks for metadata generation per module coordinate (namespace/name/provider).
   * Uses reference counting to automatically clean up locks when no longer needed, preventing memory leaks
   * while allowing in-flight operations to complete.
   */
  private final ConcurrentHashMap<String, MetadataLock> moduleMetadataLocks = new ConcurrentHashMap<>();

  /**
   * Tracks locks for metadata generation per provider coordinate (namespace/type).
   * Uses reference counting to automatically clean up locks when no longer needed, preventing memory leaks
   * while allowing in-flight operations to complete.
   */
  private final ConcurrentHashMap<String, MetadataLock> providerMetadataLocks = new ConcurrentHashMap<>();

  @Nullable
  private TerraformAnalyticsService analyticsService;

  /**
   * Reference-counted lock for metadata generation.
   * Tracks how many in-flight upload operations are using this lock to prevent premature cleanup.
   */
  private static class MetadataLock {
    private final Object lock = new Object();
    private final AtomicInteger refCount = new AtomicInteger(0);
    
    void acquire() {
      refCount.incrementAndGet();
    }
    
    boolean release() {
      return refCount.decrementAndGet() == 0;
    }
    
    Object getLock() {
      return lock;
    }
  }

  /**
   * Tracks ongoing uploads to deduplicate concurrent requests for the same module.
   * Key format: "namespace/name/provider/version"
   * Value: UploadLock containing the result/exception and completion flag
   */
  private final ConcurrentHashMap<String, UploadLock> ongoingModuleUploads = new ConcurrentHashMap<>();

  /**
   * Tracks ongoing uploads to deduplicate concurrent requests for the same provider binary.
   * Key format: "namespace/type/version/os/arch"
   * Value: UploadLock containing the result/exception and completion flag
   */
  private final ConcurrentHashMap<String, UploadLock> ongoingProviderUploads = new ConcurrentHashMap<>();

  /**
   * Lock for deduplicating concurrent upload requests.
   * Stores result/exception and completion state to prevent race conditions.
   */
  private static class UploadLock {
    private FluentAsset result;
    private IOException exception;
    private boolean completed = false;

    public synchronized void setResult(final FluentAsset result) {
      this.result = result;
      this.completed = true;
      notifyAll();
    }

    public synchronized void setException(final IOException exception) {
      this.exception = exception;
      this.completed = true;
      notifyAll();
    }

    public synchronized FluentAsset waitForResult() throws IOException, InterruptedException {
      // 5 minute timeout for waiting threads
      final long timeoutMs = TerraformConstants.WAIT_TIMEOUT_MS;
      final long startTime = System.currentTimeMillis();

      while (!completed) {
        final long elapsed = System.currentTimeMillis() - startTime;
        final long remaining = timeoutMs - elapsed;

        if (remaining <= 0) {
          throw new IOException(
              "Timeout after " + (timeoutMs / 1000) + " seconds waiting for concurrent upload to complete. " +
                  "The first upload may have failed without notifying waiting threads.");
        }

        wait(remaining);
      }

      if (exception != null) {
        throw exception;
      }
      return result;
    }
  }

  @Inject
  public TerraformHostedFacetImpl(final TerraformContentValidator contentValidator,
                                   final TerraformProviderMetadataGenerator providerMetadataGenerator,
                                   final TerraformModuleMetadataGenerator moduleMetadataGenerator) {
    this.contentValidator = checkNotNull(contentValidator);
    this.providerMetadataGenerator = checkNotNull(providerMetadataGenerator);
    this.moduleMetadataGenerator = checkNotNull(moduleMetadataGenerator);
  }

  @Autowired(required = false)
  @Lazy
  public void setAnalyticsService(@Nullable final TerraformAnalyticsService analyticsService) {
    this.analyticsService = analyticsService;
  }

  @Override
  public FluentAsset putModule(final String namespace, final String name, final String provider,
                                final String version, final String filename, final Payload payload) throws IOException {
    checkNotNull(namespace, "namespace cannot be null");
    checkNotNull(name, "name cannot be null");
    checkNotNull(provider, "provider cannot be null");
    checkNotNull(version, "version cannot be null");
    checkNotNull(filename, "filename cannot be null");
    checkNotNull(payload, "payload cannot be null");

    // Validate all inputs using the unified validation method with fail-fast execution
    try {
      contentValidator.validateModuleUpload(namespace, name, provider, version, filename);
    } catch (InvalidContentException e) {
      // Convert InvalidContentException to IllegalArgumentException for consistent API behavior
      throw new IllegalArgumentException(e.getMessage(), e);
    }

    // Normalize coordinates to lowercase per Terraform Registry Protocol specification
    // Note: version is NOT normalized as it's already validated to be semantic version format
    final String normalizedNamespace = namespace.toLowerCase();
    final String normalizedName = name.toLowerCase();
    final String normalizedProvider = provider.toLowerCase();

    // Validate payload size (limit of 100 MiB)
    final long size = payload.getSize();
    if (size > TerraformConstants.MAX_MODULE_SIZE) {
      throw new IllegalArgumentException(
          String.format("Module package exceeds maximum size of %d bytes (got %d bytes)",
              TerraformConstants.MAX_MODULE_SIZE, size));
    }

    // Deduplicate concurrent upload requests for the same module version
    final String uploadKey = String.format("%s/%s/%s/%s", normalizedNamespace, normalizedName,
                                            normalizedProvider, version);

    final UploadLock newLock = new UploadLock();
    final UploadLock existingLock = ongoingModuleUploads.putIfAbsent(uploadKey, newLock);
    final boolean isFirstThread = (existingLock == null);
    final UploadLock lock = (existingLock != null) ? existingLock : newLock;

    if (!isFirstThread) {
      // Another thread is already uploading this module, wait for it to complete
      log.info("Deduplicating concurrent upload request for module {}/{}/{} version {}",
               normalizedNamespace, normalizedName, normalizedProvider, version);
      try {
        return lock.waitForResult();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // Wrap InterruptedException as IOException for API consistency
        throw new IOException("Module upload interrupted for " + uploadKey, e);
      }
    }

    // This thread won the race, perform the upload
    log.debug("Starting new module upload for {}", uploadKey);
    try {
      FluentAsset result = doModuleUpload(normalizedNamespace, normalizedName, normalizedProvider,
                                           version, filename, payload, size);
      // Set result so other waiting threads can proceed
      lock.setResult(result);
      return result;
    } catch (IOException e) {
      // Propagate exception to other waiting threads
      lock.setException(e);
      throw e;
    } catch (Throwable t) {
      // Wrap other exceptions as IOException for consistent API
      IOException wrappedException = new IOException("Module upload failed: " + t.getMessage(), t);
      lock.setException(wrappedException);
      throw wrappedException;
    } finally {
      // Only remove from map if this lock is still the one in the map
      // This prevents removing a new lock if someone else re-uploaded after this completed
      // Use remove(key, value) to atomically check and remove in one operation
      ongoingModuleUploads.remove(uploadKey, lock);
    }
  }

  // IOException can be thrown by contentFacet operations (put, blob), file I/O, and versions.json generation
  private FluentAsset doModuleUpload(final String namespace, final String name, final String provider,
                                      final String version, final String filename, final Payload payload,
                                      final long size) throws IOException {
    TerraformContentFacet contentFacet = facet(TerraformContentFacet.class);
    
    // Normalize filename to Terraform Registry Protocol convention: {namespace}-{name}-{provider}_{version}.{ext}
    final String normalizedFilename = normalizeFilename(namespace, name, provider, version, filename);

    // Construct the path for storing the module
    final String path = String.format("/v1/modules/%s/%s/%s/%s/%s",
        namespace, name, provider, version, normalizedFilename);

    // Check for duplicate versions (immutability constraint per Terraform Registry Protocol)
    WritePolicy writePolicy = contentFacet.getConfiguredWritePolicy();
    boolean allowUpdates = writePolicy != null && writePolicy.checkUpdateAllowed();
    if (!allowUpdates && contentFacet.get(path).isPresent()) {
      throw new IllegalStateException(
          format("Module package already exists: %s/%s/%s version %s. " +
                  "Cannot upload duplicate module versions. Delete the existing module first if you want to replace it.",
              namespace, name, provider, version));
    }

    // Create a temporary blob from the payload
    try (TempBlob tempBlob = contentFacet.blobs().ingest(payload, TerraformContentFacet.HASHING)) {
      FluentAsset moduleAsset = contentFacet.put(path, tempBlob, AssetKind.MODULE_PACKAGE);

      // Synchronize versions.json regeneration with per-module locking (reference-counted) to prevent duplicates.
      // Reference counting prevents race conditions where a lock is removed while another thread still needs it.
      final String moduleCoordinate = String.format("%s/%s/%s", namespace, name, provider);

      // Acquire lock with reference counting
      final MetadataLock metaLock = moduleMetadataLocks.compute(moduleCoordinate, (k, existing) -> {
        if (existing == null) {
          existing = new MetadataLock();
        }
        existing.acquire();
        return existing;
      });

      try {
        synchronized (metaLock.getLock()) {
          log.debug("Regenerating versions.json for module {}/{}/{} after uploading version {}",
              namespace, name, provider, version);
          generateModuleVersionsJson(contentFacet, namespace, name, provider);
        }
      } finally {
        // Release lock and remove from map if no longer needed
        moduleMetadataLocks.compute(moduleCoordinate, (k, existing) -> {
          if (existing != null && existing.release()) {
            // All references released, safe to remove
            return null;
          }
          return existing;
        });
      }

      // Record analytics; failures are only logged
      if (analyticsService != null) {
        try {
          analyticsService.recordModuleUpload(
              getRepository().getName(), namespace, name, provider, version, size);
        } catch (Exception e) {
          log.debug("Failed to record module upload analytics", e);
        }
      }

      return moduleAsset;
    }
  }

  @Override
  public FluentAsset putProvider(final String namespace, final String type, final String version,
                                  final String os, final String architecture, final Payload payload) throws IOException {
    log.info("TerraformHostedFacetImpl.putProvider() called for {}/{} version {} ({}/{})",
        namespace, type, version, os, architecture);

    checkNotNull(namespace, "namespace cannot be null");
    checkNotNull(type, "type cannot be null");
    checkNotNull(version, "version cannot be null");
    checkNotNull(os, "os cannot be null");
    checkNotNull(architecture, "architecture cannot be null");
    checkNotNull(payload, "payload cannot be null");

    // Normalize namespace and type to lowercase per Terraform Registry Protocol specification
    final String normalizedNamespace = namespace.toLowerCase();
    final String normalizedType = type.toLowerCase();

    // Generate filename for validation using normalized type
    final String filename = String.format("terraform-provider-%s_%s_%s_%s.zip", normalizedType, version, os, architecture);

    // Validate all inputs using the unified validation method
    contentValidator.validateProviderUpload(namespace, type, version, os, architecture, filename);

    // Payload size for analytics
    final long size = payload.getSize();

    // Deduplicate concurrent upload requests for the same provider binary
    final String uploadKey = String.format("%s/%s/%s/%s/%s", normalizedNamespace, normalizedType,
                                            version, os, architecture);

    final UploadLock newLock = new UploadLock();
    final UploadLock existingLock = ongoingProviderUploads.putIfAbsent(uploadKey, newLock);
    final boolean isFirstThread = (existingLock == null);
    final UploadLock lock = (existingLock != null) ? existingLock : newLock;

    if (!isFirstThread) {
      // Another thread is already uploading this provider, wait for it to complete
      log.info("Deduplicating concurrent upload request for provider {}/{} version {} ({}/{})",
               normalizedNamespace, normalizedType, version, os, architecture);
      try {
        return lock.waitForResult();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // Wrap InterruptedException as IOException for API consistency
        throw new IOException("Provider upload interrupted for " + uploadKey, e);
      }
    }

    // This thread won the race, perform the upload
    log.debug("Starting new provider upload for {}", uploadKey);
    try {
      FluentAsset result = doProviderUpload(normalizedNamespace, normalizedType, version, os, architecture,
                                             payload, filename, size);
      // Set result so other waiting threads can proceed
      lock.setResult(result);
      return result;
    } catch (IOException e) {
      // Propagate exception to other waiting threads
      lock.setException(e);
      throw e;
    } catch (Throwable t) {
      // Wrap other exceptions as IOException for consistent API
      IOException wrappedException = new IOException("Provider upload failed: " + t.getMessage(), t);
      lock.setException(wrappedException);
      throw wrappedException;
    } finally {
      // Only remove from map if this lock is still the one in the map
      // This prevents removing a new lock if someone else re-uploaded after this completed
      // Use remove(key, value) to atomically check and remove in one operation
      ongoingProviderUploads.remove(uploadKey, lock);
    }
  }

  // IOException can be thrown by contentFacet operations (put, blob), file I/O, and provider metadata generation
  private FluentAsset doProviderUpload(final String namespace, final String type, final String version,
                                        final String os, final String architecture, final Payload payload,
                                        final String filename, final long size) throws IOException {
    TerraformContentFacet contentFacet = facet(TerraformContentFacet.class);

    // Construct path for provider binary
    final String path = String.format("/v1/providers/%s/%s/%s/download/%s/%s/%s",
        namespace, type, version, os, architecture, filename);

    log.info("Provider will be stored at path: {}", path);

    // Check for duplicate versions (immutability constraint per Terraform Registry Protocol)
    WritePolicy writePolicy = contentFacet.getConfiguredWritePolicy();
    boolean allowUpdates = writePolicy != null && writePolicy.checkUpdateAllowed();
    if (!allowUpdates && contentFacet.get(path).isPresent()) {
      throw new IllegalStateException(
          format("Provider binary already exists: %s/%s version %s for %s/%s. " +
                  "Cannot upload duplicate provider versions. Delete the existing provider first if you want to replace it.",
              namespace, type, version, os, architecture));
    }

    // Create temporary blob from payload
    try (TempBlob tempBlob = contentFacet.blobs().ingest(payload, TerraformContentFacet.HASHING)) {
      log.info("Storing provider binary with AssetKind.PROVIDER");
      FluentAsset providerAsset = contentFacet.put(path, tempBlob, AssetKind.PROVIDER);
      log.info("Provider binary stored successfully");

      // Synchronize metadata generation with per-provider locking (reference-counted).
      // Note: This is needed to prevent duplicates when there's a conflict
      // while generating provider metadata json. When there are two put requests for different
      // architectures but same provider type, concurrent metadata generation could produce
      // two identical platform entries.
      // Reference counting prevents race conditions where a lock is removed while another thread still needs it.
      final String providerCoordinate = String.format("%s/%s", namespace, type);

      // Acquire lock with reference counting
      final MetadataLock metaLock = providerMetadataLocks.compute(providerCoordinate, (k, existing) -> {
        if (existing == null) {
          existing = new MetadataLock();
        }
        existing.acquire();
        return existing;
      });

      try {
        synchronized (metaLock.getLock()) {
          log.info("Triggering metadata generation for provider {}/{} version {}", namespace, type, version);
          providerMetadataGenerator.generateProviderMetadata(
              getRepository(),
              contentFacet,
              namespace,
              type,
              version,
              os,
              architecture,
              providerAsset
          );
          log.info("Metadata generation completed for provider {}/{} version {}", namespace, type, version);
        }
      } finally {
        // Release lock and remove from map if no longer needed
        providerMetadataLocks.compute(providerCoordinate, (k, existing) -> {
          if (existing != null && existing.release()) {
            // All references released, safe to remove
            return null;
          }
          return existing;
        });
      }

      // Record analytics; failures are only logged
      if (analyticsService != null) {
        try {
          analyticsService.recordProviderUpload(
              getRepository().getName(), namespace, type, version, os, architecture, size);
        } catch (Exception e) {
          log.debug("Failed to record provider upload analytics", e);
        }
      }

      return providerAsset;
    }
  }

  @SuppressWarnings("unused")
  private boolean isValidArchiveFilename(final String filename) {
    String lowerFilename = filename.toLowerCase();
    return TerraformConstants.VALID_MODULE_EXTENSIONS.stream()
        .anyMatch(lowerFilename::endsWith);
  }

  @SuppressWarnings("unused")
  private String determineContentType(final String filename) {
    String lowerFilename = filename.toLowerCase();
    if (lowerFilename.endsWith(".zip")) {
      return "application/zip";
    } else if (lowerFilename.endsWith(".tar.gz") || lowerFilename.endsWith(".tgz")
        || lowerFilename.endsWith(".gz")) {
      return "application/gzip";
    } else if (lowerFilename.endsWith(".tar.bz2") || lowerFilename.endsWith(".bz2")
        || lowerFilename.endsWith(".tbz2") || lowerFilename.endsWith(".tar.tbz2")) {
      return "application/x-bzip2";
    } else if (lowerFilename.endsWith(".tar.xz") || lowerFilename.endsWith(".xz")
        || lowerFilename.endsWith(".txz")) {
      return "application/x-xz";
    }
    return "application/octet-stream";
  }

  /**
   * Normalizes the asset filename to Terraform Registry Protocol convention:
   * module archives are named {namespace}-{name}-{provider}_{version}.{ext}
   *
   * This ensures consistent filenames across different download paths (via index.json links).
   *
   * @param namespace the module namespace
   * @param name the module name
   * @param provider the provider name
   * @param version the version
   * @param originalFilename the original filename provided by the declared filename passed to the API
   * @return the normalized filename
   */
  private String normalizeFilename(final String namespace, final String name, final String provider,
                                    final String version, final String originalFilename) {
    // Determine extension from original filename
    String extension = extractExtension(originalFilename);

    // Format: {namespace}-{name}-{provider}_{version}.{ext}
    return String.format("%s-%s-%s_%s%s",
        namespace, name, provider, version, extension);
  }

  /**
   * Extracts the file extension from a filename, supporting multi-part extensions.
   * Examples: "module.tar.gz" returns ".tar.gz", "module.zip" returns ".zip"
   */
  private String extractExtension(final String filename) {
    String lowerFilename = filename.toLowerCase();

    // Check for multi-part extensions first (longer ones before shorter ones)
    // Using pre-sorted list avoids repeated sorting on every method call
    for (String extension : EXTENSIONS_BY_LENGTH) {
      if (lowerFilename.endsWith(extension)) {
        return extension;
      }
    }

    // Fallback to generic extension extraction
    int lastDot = filename.lastIndexOf('.');
    return lastDot >= 0 ? filename.substring(lastDot) : "";
  }

  // IOException can be thrown by contentFacet operations (put) and reading the generated content
  private void generateModuleVersionsJson(final TerraformContentFacet contentFacet,
                                           final String namespace,
                                           final String name,
                                           final String provider) throws IOException {
    log.info("Generating module versions.json for {}/{}/{}", namespace, name, provider);

    // Use shared metadata generator
    Content versionsContent = moduleMetadataGenerator.generateModuleVersionsJson(
        getRepository(), namespace, name, provider);

    final String versionsPath = String.format("/v1/modules/%s/%s/%s/versions.json",
        namespace, name, provider);

    // Store the generated JSON
    byte[] contentBytes = versionsContent.openInputStream().readAllBytes();
    String jsonContent = new String(contentBytes, StandardCharsets.UTF_8);
    StringPayload jsonPayload = new StringPayload(jsonContent, "application/json");
    contentFacet.put(versionsPath, jsonPayload, AssetKind.MODULE_VERSIONS);
    log.debug("Generated versions.json at: {}", versionsPath);
  }

  // IOException can be thrown by contentFacet operations (get) and Content input stream
  @Override
  public Content getModule(final String namespace, final String name,
                            final String provider, final String version,
                            final String filename) throws IOException {
    return downloadAsset(
        "/v1/modules/%s/%s/%s/%s/%s",
        "Module",
        namespace, name, provider, version, filename
    );
  }

  // IOException can be thrown by contentFacet operations (get) and Content input stream
  @Override
  public Content getProvider(final String namespace, final String type,
                              final String version, final String os, final String arch,
                              final String filename) throws IOException {
    return downloadAsset(
        "/v1/providers/%s/%s/%s/download/%s/%s/%s",
        "Provider",
        namespace, type, version, os, arch, filename
    );
  }

  // IOException can be thrown by contentFacet operations (get) and Content input stream
  @Override
  public Content getModuleVersions(final String namespace, final String name,
                                    final String provider) throws IOException {
    return downloadAsset(
        "/v1/modules/%s/%s/%s/versions.json",
        "Module versions",
        namespace, name, provider
    );
  }

  // IOException can be thrown by contentFacet operations (get) and Content input stream
  @Override
  public Content getModuleVersionMetadata(final String namespace, final String name,
                                          final String provider, final String version) throws IOException {
    return downloadAsset(
        "/v1/modules/%s/%s/%s/%s/index.json",
        "Module version metadata",
        namespace, name, provider, version
    );
  }

  // IOException can be thrown by contentFacet operations (get) and Content input stream
  @Override
  public Content getProviderVersions(final String namespace, final String type) throws IOException {
    return downloadAsset(
        "/v1/providers/%s/%s/versions.json",
        "Provider versions",
        namespace, type
    );
  }

  // IOException can be thrown by contentFacet operations (get) and Content input stream
  @Override
  public Content getProviderMetadata(final String namespace, final String type,
                                      final String version) throws IOException {
    return downloadAsset(
        "/v1/providers/%s/%s/%s/index.json",
        "Provider metadata",
        namespace, type, version
    );
  }

  /**
   * Generic method to download an asset from the repository.
   * Eliminates duplication across all download methods by providing a unified implementation.
   *
   * @param pathTemplate the path template with %s placeholders
   * @param assetType human-readable asset type for logging (e.g., "Module", "Provider")
   * @param pathParams the parameters to substitute in the path template
   * @return the asset content, or null if not found
   * @throws IOException if download fails
   */
  // IOException can be thrown by contentFacet operations (get) and Content input stream operations
  private Content downloadAsset(final String pathTemplate, final String assetType,
                                 final Object... pathParams) throws IOException {
    // Validate all path parameters are non-null and valid path components
    validatePathParameters(pathParams);

    final String path = String.format(pathTemplate, pathParams);
    log.debug("Downloading {} from path: {}", assetType, path);

    TerraformContentFacet contentFacet = facet(TerraformContentFacet.class);
    Optional<FluentAsset> asset = contentFacet.get(path);

    if (!asset.isPresent()) {
      log.debug("{} not found at path: {}", assetType, path);
      return null;
    }

    return asset.get().download();
  }

  /**
   * Validates that all path parameters are non-null and valid path components.
   *
   * @param pathParams the path parameters to validate
   * @throws NullPointerException if any parameter is null
   * @throws IllegalArgumentException if any parameter is empty or has invalid format
   */
  private void validatePathParameters(final Object... pathParams) {
    for (int i = 0; i < pathParams.length; i++) {
      Object param = pathParams[i];
      checkNotNull(param, "Path parameter at index " + i + " cannot be null");

      if (param instanceof String) {
        String strParam = (String) param;
        validatePathComponent(strParam, "parameter at index " + i);
      }
    }
  }

  /**
   * Validates a path component for security and correctness.
   * Checks for empty strings, directory traversal attempts, and invalid characters.
   *
   * @param component the path component to validate
   * @param paramName descriptive name for error messages
   * @throws IllegalArgumentException if the component is invalid
   */
  private void validatePathComponent(final String component, final String paramName) {
    // Token-like components skip further validation
    if (isToken(component)) return;

    if (component.trim().isEmpty()) {
      throw new IllegalArgumentException("Invalid " + paramName + ": cannot be empty or whitespace");
    }

    // Prevent directory traversal attacks
    if (component.contains("..") || component.contains("/") || component.contains("\\")) {
      throw new IllegalArgumentException(
          "Invalid " + paramName + ": contains illegal path traversal characters");
    }

    // Check for semantic versioning patterns
    final boolean looksLikeVersion = TerraformConstants.SEMANTIC_VERSION_PATTERN.matcher(component).matches();

    // Check for file extensions (e.g., file.zip, module.tar.gz, sha256sums)
    final String lowerComponent = component.toLowerCase();
    final boolean looksLikeFilename = component.contains(".") && (
                                        lowerComponent.endsWith(".zip") ||
                                        lowerComponent.endsWith(".gz") ||
                                        lowerComponent.endsWith(".bz2") ||
                                        lowerComponent.endsWith(".xz") ||
                                        lowerComponent.endsWith(".tar") ||
                                        lowerComponent.endsWith(".sig") ||
                                        lowerComponent.endsWith(".json") ||
                                        lowerComponent.equals("sha256sums") ||
                                        lowerComponent.equals("sha256sums.sig"));

    // Reject special characters
    // Allow dots for versions (1.0.0) and filenames (file.zip)
    if (component.contains("=") || component.contains("%") || component.contains("*")) {
      throw new IllegalArgumentException(
          "Invalid " + paramName + ": cannot contain special characters: =, %, or *");
    }

    // Reject dots that don't look like versions or filenames (e.g., just ".")
    if (!looksLikeVersion && !looksLikeFilename && component.contains(".")) {
      throw new IllegalArgumentException(
          "Invalid " + paramName + ": cannot contain special character: .");
    }
  }

  private boolean isToken(final String component) {
    if (component != null && component.length() > 50 && component.matches("[A-Za-z0-9+/=_-]+")) {
      // Looks like a token (long Base64-like string)
      return true;
    }
    return false;
  }

  /**
   * Validates that a version string matches the expected semantic versioning format.
   * This method provides stricter validation than validatePathComponent for version-specific validation.
   *
   * @param version the version string to validate
   * @throws IllegalArgumentException if the version is invalid
   */
  @SuppressWarnings("unused")
  private void validateVersion(final String version) {
    validatePathComponent(version, "version");

    // Additional version-specific validation
    if (!TerraformConstants.SEMANTIC_VERSION_PATTERN.matcher(version).matches()) {
      throw new IllegalArgumentException(
          "Invalid version format: " + version + ". Expected semantic version (e.g., 1.0.0)");
    }
  }
}
