package com.telralix.nexus.repository.swift.internal.util;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.AssetKind;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Context;

/**
 * Utility class for parsing Swift repository paths.
 * Handles extraction of components from paths, determination of asset kinds,
 * and building asset paths for different types of Swift assets.
 */
public final class SwiftPathParser
{
  private SwiftPathParser() {
    // Utility class
  }

  /**
   * Extract package coordinates from routing context attributes.
   *
   * @param context Routing context with scope, name, and version attributes
   * @return PackageCoordinates object with scope, packageName, and version
   */
  public static PackageCoordinates extractCoordinates(Context context) {
    Preconditions.checkNotNull(context, "context cannot be null");

    // Each missing attribute fails with a NullPointerException that names the attribute. Scope is
    // checked first, then name, then version.
    String scope = Preconditions.checkNotNull(
        context.getAttributes().get("scope", String.class),
        "scope attribute is required"
    );
    
    String packageName = Preconditions.checkNotNull(
        context.getAttributes().get("name", String.class),
        "name attribute is required"
    );
    
    String version = Preconditions.checkNotNull(
        context.getAttributes().get("version", String.class),
        "version attribute is required"
    );

    return new PackageCoordinates(scope, packageName, version);
  }

  /**
   * Parse a Swift repository path and extract its components.
   * 
   * @param path The asset path (e.g., "/@apple/swift-numerics/1.1.1/Package.swift")
   * @return ParsedPath object containing all path components
   */
  public static ParsedPath parsePath(String path) {
    Preconditions.checkNotNull(path, "path cannot be null");
    
    // Remove leading slash
    String cleanPath = path.startsWith("/") ? path.substring(1) : path;
    
    // Check if it's an identifiers request
    if (cleanPath.equals("identifiers") || cleanPath.startsWith("identifiers?")) {
      // The stored asset path is the original input, including any leading slash and "?..." query,
      // and not a rebuilt "/identifiers".
      return new ParsedPath(
          null, null, null,
          AssetKind.IDENTIFIERS,
          path
      );
    }
    
    // Determine asset kind
    AssetKind assetKind = determineAssetKind(cleanPath);
    
    // Parse components for non-identifiers paths
    String[] components = parsePathComponents(cleanPath);
    
    String scope = components[0];      // e.g., "@apple"
    String packageName = components[1]; // e.g., "swift-numerics"
    // Only one leading slash is stripped, so "//x" yields an empty scope.
    String version = components[2];    // e.g., "1.1.1", null for PACKAGE_VERSION_LIST
    
    return new ParsedPath(
        scope,
        packageName,
        version,
        assetKind,
        path
    );
  }

  /**
   * Parse path components from a clean path (without leading slash).
   * 
   * @param cleanPath Path without leading slash
   * @return Array of [scope, packageName, version], with nulls for missing components
   */
  private static String[] parsePathComponents(String cleanPath) {
    // Both replacements act on every occurrence, not only a suffix:
    // "@apple/swift-numerics/1.1.1.zip" becomes "@apple/swift-numerics/1.1.1", so the version
    // segment comes out without ".zip".
    String pathWithoutManifest = cleanPath.replace("/Package.swift", "");
    String pathWithoutZip = pathWithoutManifest.replace(".zip", "");
    
    // Segments past the third are ignored. An empty path splits to [""], which gives an empty
    // scope rather than null.
    String[] parts = pathWithoutZip.split("/");
    
    String scope = parts.length > 0 ? parts[0] : null;
    String packageName = parts.length > 1 ? parts[1] : null;
    String version = parts.length > 2 ? parts[2] : null;

    return new String[] { scope, packageName, version };
  }

  /**
   * Determine the asset kind from the path.
   */
  private static AssetKind determineAssetKind(String cleanPath) {
    // Order matters here: identifiers are matched first, then ".zip", then the manifest, and only
    // after that the segment count.
    if (cleanPath.equals("identifiers") || cleanPath.startsWith("identifiers?")) {
      return AssetKind.IDENTIFIERS;
    }
    
    if (cleanPath.endsWith(".zip")) {
      return AssetKind.PACKAGE_ARCHIVE;
    }
    
    if (cleanPath.endsWith("/Package.swift") || cleanPath.endsWith("Package.swift")) {
      return AssetKind.PACKAGE_MANIFEST;
    }
    
    // Count path segments to determine if this is version list or metadata
    String[] parts = cleanPath.split("/");
    // Paths with one segment, or four or more, fall through to PACKAGE_METADATA below.
    if (parts.length == 3) {
      // @scope/package-name/version - package metadata
      return AssetKind.PACKAGE_METADATA;
    }
    else if (parts.length == 2) {
      // @scope/package-name - version list
      return AssetKind.PACKAGE_VERSION_LIST;
    }
    
    // Default to metadata
    return AssetKind.PACKAGE_METADATA;
  }

  /**
   * Build an asset path for a given asset kind and coordinates.
   * 
   * @param assetKind The type of asset
   * @param scope The package scope (can be null for IDENTIFIERS)
   * @param packageName The package name (can be null for IDENTIFIERS)
   * @param version The package version (can be null for IDENTIFIERS)
   * @return The asset path
   */
  public static String buildAssetPath(
      AssetKind assetKind,
      String scope,
      String packageName,
      String version)
  {
    Preconditions.checkNotNull(assetKind, "assetKind cannot be null");

    if (assetKind == AssetKind.IDENTIFIERS) {
      return "/identifiers";
    }

    // For non-IDENTIFIERS assets, coordinates are required (version only when the path uses it)
    Preconditions.checkNotNull(scope, "scope cannot be null");
    Preconditions.checkNotNull(packageName, "packageName cannot be null");
    if (assetKind != AssetKind.PACKAGE_VERSION_LIST) {
      Preconditions.checkNotNull(version, "version cannot be null");
    }

    switch (assetKind) {
      case IDENTIFIERS:
        return "/identifiers";
      case PACKAGE_VERSION_LIST:
        return String.format("/%s/%s", scope, packageName);
      case PACKAGE_METADATA:
        return String.format("/%s/%s/%s", scope, packageName, version);
      case PACKAGE_MANIFEST:
        return String.format("/%s/%s/%s/Package.swift", scope, packageName, version);
      case PACKAGE_ARCHIVE:
        return String.format("/%s/%s/%s.zip", scope, packageName, version);
      default:
        throw new IllegalArgumentException("Unsupported asset kind: " + assetKind);
    }
  }

  /**
   * Represents a parsed Swift repository path with its components.
   */
  public static class ParsedPath {
    private final String scope;
    private final String packageName;
    private final String version;
    private final AssetKind assetKind;
    private final String assetPath;

    public ParsedPath(
        @Nullable String scope,
        @Nullable String packageName,
        @Nullable String version,
        AssetKind assetKind,
        String assetPath)
    {
      this.scope = scope;
      this.packageName = packageName;
      this.version = version;
      // Asset kind and path must never be null, while the coordinates may be, as they are for
      // IDENTIFIERS.
      this.assetKind = Preconditions.checkNotNull(assetKind);
      this.assetPath = Preconditions.checkNotNull(assetPath);
    }

    @Nullable
    public String getScope() {
      return scope;
    }

    @Nullable
    public String getPackageName() {
      return packageName;
    }

    @Nullable
    public String getVersion() {
      return version;
    }

    public AssetKind getAssetKind() {
      return assetKind;
    }

    public String getAssetPath() {
      return assetPath;
    }

    /**
     * Get the component name in the format "scope.packagename".
     */
    @Nullable
    public String getComponentName() {
      if (packageName == null) {
        return null;
      }
      // Only the package name is lowercased: "@apple" and "Swift-Numerics" give
      // "@apple.swift-numerics". With no scope, the result is the lowercased name alone.
      return scope != null ? scope + "." + packageName.toLowerCase() : packageName.toLowerCase();
    }

    /**
     * Build the asset path for this parsed path (re-serialize).
     */
    public String buildAssetPath() {
      // Null components are formatted as the literal text "null", so only a ParsedPath with the
      // fields its kind needs round-trips to the same path.
      switch (assetKind) {
        case IDENTIFIERS:
          return "/identifiers";
        case PACKAGE_VERSION_LIST:
          return String.format("/%s/%s", scope, packageName);
        case PACKAGE_METADATA:
          return String.format("/%s/%s/%s", scope, packageName, version);
        case PACKAGE_MANIFEST:
          return String.format("/%s/%s/%s/Package.swift", scope, packageName, version);
        case PACKAGE_ARCHIVE:
          return String.format("/%s/%s/%s.zip", scope, packageName, version);
        default:
          // Unlisted kinds fall back to the path the object was built with.
          return assetPath;
      }
    }
  }

  /**
   * Represents the three core coordinates needed to identify a Swift package.
   */
  public static class PackageCoordinates {
    private final String scope;
    private final String packageName;
    private final String version;

    public PackageCoordinates(String scope, String packageName, String version) {
      Preconditions.checkNotNull(scope, "scope cannot be null");
      Preconditions.checkNotNull(packageName, "packageName cannot be null");
      Preconditions.checkNotNull(version, "version cannot be null");
      
      this.scope = scope;
      this.packageName = packageName;
      this.version = version;
    }

    public String getScope() {
      return scope;
    }

    public String getPackageName() {
      return packageName;
    }

    public String getVersion() {
      return version;
    }

    /**
     * Get the component name in the format "scope.packageName".
     */
    public String getComponentName() {
      // Case is kept as given here, so this can differ from ParsedPath.getComponentName for a
      // mixed-case name.
      return scope + "." + packageName;
    }
  }
}
