/*
 * Sorts Swift registry request paths and uploaded file names into five asset kinds. Each kind
 * carries a cache type (metadata or content) and an HTTP content type.
 * getAssetKindByFileNameAndPath checks the file name first and falls back to getAssetKindByPath.
 * The path checks run in a fixed order, so suffix matches win over the generic segment patterns.
 */
package com.telralix.nexus.repository.swift.internal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.nexus.repository.cache.CacheControllerHolder.CacheType;

import static org.sonatype.nexus.repository.cache.CacheControllerHolder.CONTENT;
import static org.sonatype.nexus.repository.cache.CacheControllerHolder.METADATA;

/**
 * Swift asset kind.
 */
public enum AssetKind
{
  IDENTIFIERS(METADATA),
  PACKAGE_VERSION_LIST(METADATA),
  PACKAGE_METADATA(METADATA),
  PACKAGE_MANIFEST(CONTENT),
  PACKAGE_ARCHIVE(CONTENT);

  private final CacheType cacheType;

  AssetKind(final CacheType cacheType) {
    this.cacheType = cacheType;
  }

  @Nullable
  public static AssetKind getAssetKindByPath(@Nonnull final String path) {
    // Lower-casing makes every check case-insensitive, which is why the manifest name in the next
    // check is lower-cased as well.
    final String normalizedPath = path.toLowerCase();
    if (normalizedPath.endsWith("/identifiers")) {
      return IDENTIFIERS;
    }
    if (normalizedPath.endsWith("Package.swift".toLowerCase())) {
      return PACKAGE_MANIFEST;
    }
    if (normalizedPath.endsWith(".zip")) {
      return PACKAGE_ARCHIVE;
    }
    // This is reached only after the suffix checks. The third segment must start with a digit, so
    // "/apple/swift-nio/2.0.0" is metadata, while "/apple/swift-nio/releases" falls through to the
    // next check.
    if (normalizedPath.matches(".*/[^/]+/[^/]+/[0-9][^/]*")) {
      return PACKAGE_METADATA;
    }
    // This matches any path ending in two segments, so "/apple/swift-nio" lands here. A
    // single-segment path such as "/login" returns null.
    if (normalizedPath.matches(".*/[^/]+/[^/]+")) {
      return PACKAGE_VERSION_LIST;
    }
    return null;
  }

  @Nullable
  public static AssetKind getAssetKindByFileNameAndPath(
      @Nullable final String fileName,
      @Nullable final String path)
  {
    if (fileName != null) {
      if (fileName.equalsIgnoreCase("Package.swift")) {
        return PACKAGE_MANIFEST;
      }
      if (fileName.toLowerCase().endsWith(".zip")) {
        return PACKAGE_ARCHIVE;
      }
    }
    // A null file name, or one that is neither the manifest nor a zip, defers to the path. With
    // both null the result is null.
    return path != null ? getAssetKindByPath(path) : null;
  }

  @Nonnull
  public CacheType getCacheType() {
    return cacheType;
  }

  @Nonnull
  public String getContentType() {
    switch (this) {
      case IDENTIFIERS:
      case PACKAGE_VERSION_LIST:
      case PACKAGE_METADATA:
        return "application/json";
      case PACKAGE_MANIFEST:
        return "text/x-swift";
      case PACKAGE_ARCHIVE:
        return "application/zip";
      // Every constant has a case above, so this arm runs only for a constant added without one.
      default:
        return "application/octet-stream";
    }
  }

  @Nonnull
  public String getName() {
    return this.name();
  }
}
