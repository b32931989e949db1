/*
 * Maps a request path to an AssetKind and, where the path has a known shape, to its namespace,
 * name, version, provider, OS, architecture and filename segments. parse tries a fixed sequence of
 * anchored regular expressions, and the first full match wins. For provider package downloads, the
 * filename's suffix then picks among the provider kinds. Paths that match no pattern but contain a
 * modules or providers segment get a bare kind, and anything else yields an empty Optional. The
 * parser holds no mutable state, and its compiled patterns are static, so one instance can serve
 * concurrent callers.
 */
package com.telralix.nexus.repository.terraform.internal.util;

import com.telralix.nexus.repository.terraform.internal.AssetKind;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Parses Terraform Registry protocol paths to extract resource information.
 * 
 * Terraform Registry Protocol paths follow these patterns:
 * - Module: /v1/modules/:namespace/:name/:provider/:version/download
 * - Module versions: /v1/modules/:namespace/:name/:provider/versions
 * - Module version: /v1/modules/:namespace/:name/:provider/:version
 * - Provider: /v1/providers/:namespace/:type/:version/download/:os/:arch
 * - Provider versions: /v1/providers/:namespace/:type/versions
 * - Provider metadata: /v1/providers/:namespace/:type/:version
 * - Provider package: /v1/providers/:namespace/:type/:version/download/:os/:arch/:filename
 * 
 * Other paths containing /modules/ or /providers/ are classified without extracted details.
 */
@Component
public class TerraformPathParser {
  // Patterns for Terraform Registry protocol paths
  private static final Pattern MODULE_DOWNLOAD_PATTERN = 
    Pattern.compile("^/v1/modules/(?<namespace>[^/]+)/(?<name>[^/]+)/(?<provider>[^/]+)/(?<version>[^/]+)/download$");
  
  /**
   * Each segment group is [^/]+, so it must be non-empty and cannot span a slash. A trailing slash
   * or doubled slash therefore fails every anchored pattern and drops to the substring fallback.
   */
  private static final Pattern MODULE_VERSIONS_PATTERN = 
    Pattern.compile("^/v1/modules/(?<namespace>[^/]+)/(?<name>[^/]+)/(?<provider>[^/]+)/versions$");
  
  /**
   * This also matches a literal "versions" in the version slot, so parse must test
   * MODULE_VERSIONS_PATTERN first.
   */
  private static final Pattern MODULE_VERSION_PATTERN = 
    Pattern.compile("^/v1/modules/(?<namespace>[^/]+)/(?<name>[^/]+)/(?<provider>[^/]+)/(?<version>[^/]+)$");
  
  /**
   * This has the same segment count as the download pattern, with "download" as a possible
   * filename, so parse must test MODULE_DOWNLOAD_PATTERN first.
   */
  private static final Pattern MODULE_FILE_PATTERN = 
    Pattern.compile("^/v1/modules/(?<namespace>[^/]+)/(?<name>[^/]+)/(?<provider>[^/]+)/(?<version>[^/]+)/(?<filename>[^/]+)$");
  
  private static final Pattern PROVIDER_DOWNLOAD_PATTERN = 
    Pattern.compile("^/v1/providers/(?<namespace>[^/]+)/(?<type>[^/]+)/(?<version>[^/]+)/download/(?<os>[^/]+)/(?<arch>[^/]+)$");
  
  private static final Pattern PROVIDER_VERSIONS_PATTERN = 
    Pattern.compile("^/v1/providers/(?<namespace>[^/]+)/(?<type>[^/]+)/versions$");
  
  /**
   * Like the module case, "versions" fits the version group here, which is why
   * PROVIDER_VERSIONS_PATTERN is checked before this one.
   */
  private static final Pattern PROVIDER_METADATA_PATTERN = 
    Pattern.compile("^/v1/providers/(?<namespace>[^/]+)/(?<type>[^/]+)/(?<version>[^/]+)$");
  
  private static final Pattern PROVIDER_PACKAGE_PATTERN = 
    Pattern.compile("^/v1/providers/(?<namespace>[^/]+)/(?<type>[^/]+)/(?<version>[^/]+)/download/(?<os>[^/]+)/(?<arch>[^/]+)/(?<filename>[^/]+)$");
  
  private static final Pattern WELL_KNOWN_PATTERN = 
    Pattern.compile("^/.well-known/terraform\\.json$");

  /**
   * Immutable result of a parse. Which fields are set depends on the kind. For WELL_KNOWN and
   * fallback results, every field except assetKind is null. For provider paths, the provider type
   * sits in name and provider stays null.
   */
  public static class ParsedPath {
    private final AssetKind assetKind;
    private final String namespace;
    private final String name;
    private final String version;
    private final String provider;
    private final String os;
    private final String architecture;
    private final String filename;

    /**
     * The argument order puts version before provider, which differs from the path order; call
     * sites must follow this order rather than the URL's.
     */
    public ParsedPath(AssetKind assetKind, @Nullable String namespace, @Nullable String name, 
                     @Nullable String version, @Nullable String provider, @Nullable String os,
                     @Nullable String architecture, @Nullable String filename) {
      this.assetKind = assetKind;
      this.namespace = namespace;
      this.name = name;
      this.version = version;
      this.provider = provider;
      this.os = os;
      this.architecture = architecture;
      this.filename = filename;
    }

    public AssetKind getAssetKind() {
      return assetKind;
    }

    @Nullable
    public String getNamespace() {
      return namespace;
    }

    @Nullable
    public String getName() {
      return name;
    }

    @Nullable
    public String getVersion() {
      return version;
    }

    @Nullable
    public String getProvider() {
      return provider;
    }

    @Nullable
    public String getOs() {
      return os;
    }

    @Nullable
    public String getArchitecture() {
      return architecture;
    }

    @Nullable
    public String getFilename() {
      return filename;
    }

    /**
     * WELL_KNOWN is neither a module nor a provider, so both predicates return false for it.
     */
    public boolean isModule() {
      return assetKind == AssetKind.MODULE || assetKind == AssetKind.MODULE_VERSION || assetKind == AssetKind.MODULE_VERSIONS;
    }

    public boolean isProvider() {
      return assetKind == AssetKind.PROVIDER || assetKind == AssetKind.PROVIDER_VERSIONS || assetKind == AssetKind.PROVIDER_METADATA
          || assetKind == AssetKind.PROVIDER_SHA256 || assetKind == AssetKind.PROVIDER_SHA256_SIG;
    }
  }

  /**
   * Parses a request path to extract Terraform resource information.
   *
   * @param path The request path (e.g., /v1/modules/namespace/name/provider/version/download)
   * @return Optional ParsedPath containing the extracted information, or empty if the path doesn't match
   */
  public Optional<ParsedPath> parse(@Nullable String path) {
    if (path == null || path.isEmpty()) {
      return Optional.empty();
    }

    // Check well-known endpoint
    if (WELL_KNOWN_PATTERN.matcher(path).matches()) {
      // Here all detail fields are null, since the well-known document carries no namespace or
      // version.
      return Optional.of(new ParsedPath(AssetKind.WELL_KNOWN, null, null, null, null, null, null, null));
    }

    // Check module download endpoint
    Matcher matcher = MODULE_DOWNLOAD_PATTERN.matcher(path);
    if (matcher.matches()) {
      // Arguments go in constructor order, so "version" precedes "provider" here even though the
      // path lists provider first. For example, /v1/modules/hashicorp/consul/aws/0.1.0/download
      // gives namespace hashicorp, name consul, provider aws and version 0.1.0.
      return Optional.of(new ParsedPath(
          AssetKind.MODULE,
          matcher.group("namespace"),
          matcher.group("name"),
          matcher.group("version"),
          matcher.group("provider"),
          null,
          null,
          null));
    }

    // Check module versions endpoint
    matcher = MODULE_VERSIONS_PATTERN.matcher(path);
    if (matcher.matches()) {
      return Optional.of(new ParsedPath(
          AssetKind.MODULE_VERSIONS,
          matcher.group("namespace"),
          matcher.group("name"),
          null,
          matcher.group("provider"),
          null,
          null,
          null));
    }

    // Check module version/metadata endpoint
    matcher = MODULE_VERSION_PATTERN.matcher(path);
    if (matcher.matches()) {
      return Optional.of(new ParsedPath(
          AssetKind.MODULE_VERSION,
          matcher.group("namespace"),
          matcher.group("name"),
          matcher.group("version"),
          matcher.group("provider"),
          null,
          null,
          null));
    }

    // Check module file download
    matcher = MODULE_FILE_PATTERN.matcher(path);
    if (matcher.matches()) {
      // A module file path gets the same MODULE kind as the download endpoint and differs only in
      // carrying the filename.
      return Optional.of(new ParsedPath(
          AssetKind.MODULE,
          matcher.group("namespace"),
          matcher.group("name"),
          matcher.group("version"),
          matcher.group("provider"),
          null,
          null,
          matcher.group("filename")));
    }

    // Check provider download endpoint
    matcher = PROVIDER_DOWNLOAD_PATTERN.matcher(path);
    if (matcher.matches()) {
      // The provider type is stored in the name slot, and the provider slot stays null. Callers
      // read the type through getName.
      return Optional.of(new ParsedPath(
          AssetKind.PROVIDER,
          matcher.group("namespace"),
          matcher.group("type"),
          matcher.group("version"),
          null,
          matcher.group("os"),
          matcher.group("arch"),
          null));
    }

    // Check provider versions endpoint
    matcher = PROVIDER_VERSIONS_PATTERN.matcher(path);
    if (matcher.matches()) {
      return Optional.of(new ParsedPath(
          AssetKind.PROVIDER_VERSIONS,
          matcher.group("namespace"),
          matcher.group("type"),
          null,
          null,
          null,
          null,
          null));
    }

    // Check provider metadata endpoint
    matcher = PROVIDER_METADATA_PATTERN.matcher(path);
    if (matcher.matches()) {
      return Optional.of(new ParsedPath(
          AssetKind.PROVIDER_METADATA,
          matcher.group("namespace"),
          matcher.group("type"),
          matcher.group("version"),
          null,
          null,
          null,
          null));
    }

    // Check provider package endpoint
    matcher = PROVIDER_PACKAGE_PATTERN.matcher(path);
    // Every named group in this pattern is mandatory, so a successful match supplies a non-empty
    // filename.
    if (matcher.matches()) {
      String filename = matcher.group("filename");
      AssetKind kind = determineProviderAssetKind(filename);
      return Optional.of(new ParsedPath(
          kind,
          matcher.group("namespace"),
          matcher.group("type"),
          matcher.group("version"),
          null,
          matcher.group("os"),
          matcher.group("arch"),
          filename));
    }

    // Fallback for other asset paths
    if (path.contains("/modules/")) {
      return Optional.of(new ParsedPath(AssetKind.MODULE, null, null, null, null, null, null, null));
    }
    
    if (path.contains("/providers/")) {
      return Optional.of(new ParsedPath(AssetKind.PROVIDER, null, null, null, null, null, null, null));
    }

    return Optional.empty();
  }

  /**
   * Tests run in order: a .zip ending wins first, then any signature form, then a checksum file.
   * For example, x_1.0_SHA256SUMS.sig contains "SHA256SUMS.sig" and yields PROVIDER_SHA256_SIG.
   * x_1.0_SHA256SUMS yields PROVIDER_SHA256. A .zip name containing SHA256SUMS stays PROVIDER.
   */
  private AssetKind determineProviderAssetKind(String filename) {
    if (filename == null) {
      return AssetKind.PROVIDER;
    }

    if (filename.endsWith(".zip")) {
      return AssetKind.PROVIDER;
    } else if (filename.contains("SHA256SUMS.sig") || filename.endsWith(".sig")) {
      return AssetKind.PROVIDER_SHA256_SIG;
    } else if (filename.contains("SHA256SUMS")) {
      return AssetKind.PROVIDER_SHA256;
    }

    // Any other filename, such as one ending in .json or .tar.gz, is treated as the provider
    // package itself.
    return AssetKind.PROVIDER;
  }
}
