package com.telralix.nexus.repository.terraform.internal;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.repository.cache.CacheControllerHolder;

/**
 * Enumeration of asset kinds for the Terraform format.
 */
public enum AssetKind
{
  WELL_KNOWN(CacheControllerHolder.METADATA),
  
  PROVIDER_VERSIONS(CacheControllerHolder.METADATA),
  PROVIDER_METADATA(CacheControllerHolder.METADATA),
  PROVIDER_PACKAGE(CacheControllerHolder.CONTENT),
  
  PROVIDER(CacheControllerHolder.METADATA),
  PROVIDER_INDEX(CacheControllerHolder.METADATA),
  PROVIDER_SHA256(CacheControllerHolder.CONTENT),
  PROVIDER_SHA256_SIG(CacheControllerHolder.CONTENT),
  
  MODULES(CacheControllerHolder.METADATA),
  MODULE_VERSIONS(CacheControllerHolder.METADATA),
  MODULE_VERSION(CacheControllerHolder.METADATA),
  MODULE_METADATA(CacheControllerHolder.METADATA),
  MODULE_PACKAGE(CacheControllerHolder.CONTENT),
  
  MODULE(CacheControllerHolder.CONTENT);

  /**
   * Packages, checksum files and MODULE use CONTENT; every other kind uses METADATA.
   */
  private final CacheControllerHolder.CacheType cacheType;
  
  // Constants for file patterns
  private static final String VERSION_PATTERN = "[0-9]+\\.[0-9]+\\.[0-9]+(-[a-z0-9]+)?";
  /**
   * The "terraform-provider-NAME_VERSION_" prefix is optional, so both "sha256sums" and
   * "terraform-provider-aws_1.2.3_sha256sums" match. VERSION_PATTERN needs three numeric parts
   * with an optional lowercase dash suffix, e.g. "1.2.3-beta1"; "1.2.3+b1" does not match.
   */
  private static final String PROVIDER_PREFIX_PATTERN = "^(terraform-provider-[^/]+_" + VERSION_PATTERN + "_)?";
  private static final Pattern SHA256_SIG_PATTERN = Pattern.compile(PROVIDER_PREFIX_PATTERN + "sha256sums(\\.[a-z0-9]+)?\\.sig$");
  private static final Pattern SHA256_PATTERN = Pattern.compile(PROVIDER_PREFIX_PATTERN + "sha256sums$");

  AssetKind(final CacheControllerHolder.CacheType cacheType) {
    this.cacheType = cacheType;
  }

  /**
   * Returns the asset kind for the given path.
   * @param packageUrl the path to check
   * @return the corresponding AssetKind or null if no match
   */
  @Nullable
  public static AssetKind getAssetKindByPath(@Nonnull final String packageUrl) {
    // The path is lowercased first, so "SHA256SUMS" and "/Providers/" match. The checks run in
    // order and the first hit wins: a path with "/.well-known/" is WELL_KNOWN even under
    // "/providers/". Unmatched paths yield null.
    String path = packageUrl.toLowerCase();
    
    // Well-known endpoint
    if (path.contains("/.well-known/")) {
      return WELL_KNOWN;
    }
    
    // Provider endpoints
    if (path.contains("/providers/") && path.matches(".*[/_]sha256sums(\\.[a-z0-9]+)?\\.sig$")) {
      return PROVIDER_SHA256_SIG;
    }
    if (path.contains("/providers/") && path.matches(".*[/_]sha256sums$")) {
      return PROVIDER_SHA256;
    }
    if (path.contains("/providers/") && (path.endsWith("/versions") || path.endsWith("/versions.json"))) {
      return PROVIDER_VERSIONS;
    }
    if (path.contains("/providers/") && path.contains("/download/")) {
      return PROVIDER;
    }
    
    // Module endpoints
    if (path.contains("/modules/") && (path.endsWith("/versions") || path.endsWith("/versions.json"))) {
      return MODULE_VERSIONS;
    }
    if (path.contains("/modules/") && path.contains("/download/")) {
      return MODULE;
    }

    return null;
  }
  
  /**
   * Returns the asset kind for the given filename and path.
   * @param filename the filename
   * @param path the asset path
   * @return the corresponding AssetKind or null if no match
   */
  @Nullable
  public static AssetKind getAssetKindByFileNameAndPath(@Nullable final String filename, @Nullable final String path) {
    // Check filename patterns
    if (filename != null) {
      String lowerFilename = filename.toLowerCase();
      // Filename patterns are tried before the path, so a checksum name wins over any path hint.
      if (SHA256_SIG_PATTERN.matcher(lowerFilename).matches()) {
        return PROVIDER_SHA256_SIG;
      }
      if (SHA256_PATTERN.matcher(lowerFilename).matches()) {
        return PROVIDER_SHA256;
      }
      if (lowerFilename.endsWith(".zip")) {
        // Use path context to determine if it's a module or provider
        if (path != null && path.toLowerCase().contains("/modules/")) {
          return MODULE_PACKAGE;
        } else if (path != null && path.toLowerCase().contains("/providers/")) {
          return PROVIDER_PACKAGE;
        }
        // Default to MODULE_PACKAGE when the path gives no hint
        return MODULE_PACKAGE;
      }
    }
    
    // Fall back to path-based detection
    return path == null ? null : getAssetKindByPath(path);
  }

  /**
   * Returns the cache type for this asset kind.
   * @return the cache type
   */
  @Nonnull
  public CacheControllerHolder.CacheType getCacheType() {
    return cacheType;
  }
}
