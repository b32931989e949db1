/*
 * Collects the fixed values shared across the Swift repository format: recipe and format names,
 * upload field keys, route templates and path regexes, HTTP header names and media types,
 * String.format templates for headers, paths and GitHub URLs, attribute keys and aliases, and
 * limits for archives, names and group caches. The class has no state and cannot be created, so
 * every value is read through static fields. Several values are built from others by
 * concatenation, so changing SWIFT, ATTRIBUTES, SCOPE, ASSET_KIND or CHECKSUM also changes the
 * derived aliases and attribute paths.
 */
package com.telralix.nexus.repository.swift.internal.util;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SwiftConstants {

  /**
   * The constructor throws, so even reflective instantiation fails.
   */
  private SwiftConstants() {
    throw new UnsupportedOperationException("Cannot instantiate Constants class");
  }

  /**
   * Used as the format name in the upload definition and in permission checks, and as the prefix
   * of the attribute aliases below.
   */
  public static final String SWIFT = "swift";
  /**
   * The trailing dot lets a metric name be appended directly, for example "swift." + "uploads".
   */
  public static final String METRICS_PREFIX = "swift.";
  public static final String SWIFT_PROXY_RECIPE = "swift-proxy";

  public static final String SWIFT_HOSTED = "swift-hosted";

  public static final String SWIFT_GROUP_RECIPE = "swift-group";

  public static final String CONTENT_VERSION_NUMBER = "1";
  public static final int MIN_REPOSITORY_PATH_SEGMENTS = 2;

  /**
   * These three keys name the upload form fields and the keys of the permission variable map built
   * by the upload handler.
   */
  public static final String SCOPE = "scope";
  public static final String NAME = "name";
  public static final String VERSION = "version";
  public static final String HOST = "Host";
  /**
   * Qualifier value that selects the variable resolver injected into the upload handler.
   */
  public static final String SIMPLE = "simple";

  // API Endpoint Segments
  public static final String PACKAGE_VERSION_LIST_MATCHER = "/{scope}/{name}";

  /**
   * Brace segments are route placeholders; each template matches exactly as many path segments as
   * it lists.
   */
  public static final String PACKAGE_METADATA_MATCHER = "/{scope}/{name}/{version}";
  public static final String PACKAGE_HOSTED_UPLOAD_MATCHER = "/{scope}/{version}";

  public static final String PACKAGE_MANIFEST_MATCHER = "/{scope}/{name}/{version}/Package.swift";

  /**
   * Same shape as the canonical path built on upload, for example "/apple/Foo/1.0.0.zip".
   */
  public static final String PACKAGE_DOWNLOAD_MATCHER = "/{scope}/{name}/{version}.zip";

  public static final String IDENTIFIERS_MATCHER = "identifiers";

  public static final String LOGIN_MATCHER = "login";

  public static final String MANIFEST_FILE_NAME = "Package.swift";
  public static final String ZIP_EXTENSION = ".zip";

  /**
   * Matches a path whose last segment starts with a digit, for example "/repo/apple/Foo/1.0.0";
   * "/repo/apple/Foo" does not match because "Foo" does not start with a digit.
   */
  public static final String METADATA_REGEX = ".*/[^/]+/[^/]+/[0-9][^/]*";
  /**
   * Any path matching METADATA_REGEX also matches this pattern, for example
   * "/repo/apple/Foo/1.0.0", so this pattern alone cannot tell a version list from a metadata
   * request.
   */
  public static final String VERSION_LIST_REGEX = ".*/[^/]+/[^/]+";
  // Content Types and Headers
  public static final String APPLICATION_VND_GITHUB = "application/vnd.github.v3+json";

  public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  public static final String CONTENT_VERSION = "Content-Version";
  public static final String SWIFT_VERSION = "swift-version";
  public static final String SWIFT_MIN_SUPPORTED_VERSION = "5.7";

  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_LANGUAGE = "Content-Language";

  public static final String CONTENT_LANGUAGE_VALUE_EN = "en";
  public static final String APPLICATION_JSON = "application/json";
  public static final String APPLICATION_PROBLEM_JSON = "application/problem+json";

  public static final String TEXT_SWIFT = "text/x-swift";

  public static final String APPLICATION_ZIP = "application/zip";

  public static final String APPLICATION_X_ZIP_COMPRESSED = "application/x-zip-compressed";

  public static final String MULTIPART_FORM_DATA = "multipart/form-data";

  /**
   * Has no leading separator, so joining it to a media type needs one, for example
   * "application/json; charset=utf-8".
   */
  public static final String CHARSET_UTF_8 = "charset=utf-8";

  public static final String ACCEPT_RANGES = "Accept-Ranges";

  // Cache Control
  public static final String CACHE_CONTROL = "Cache-Control";

  public static final String CONTENT_DISPOSITION = "Content-Disposition";

  /**
   * The %s receives a Swift version, for example "5.9" gives inline;
   * filename="Package@swift-5.9.swift".
   */
  public static final String MANIFEST_CONTENT_DISPOSITION = "inline; filename=\"Package@swift-%s.swift\"";

  /**
   * The %s receives the archive base name, for example "Foo" gives attachment; filename="Foo.zip".
   */
  public static final String PACKAGE_ARCHIVE_CONTENT_DISPOSITION = "attachment; filename=\"%s.zip\"";

  public static final String BYTES = "bytes";

  /**
   * List.of makes this list unmodifiable, so adding to it throws UnsupportedOperationException.
   */
  public static final List<String> PUBLIC_IMMUTABLE = List.of("public", "immutable");

  // Error Response Constants
  public static final String DETAIL = "detail";
  public static final String LINK = "Link";

  /**
   * Takes four %s arguments in order: the first fills the host and the other three the path
   * segments, and the result is marked as the latest-version link.
   */
  public static final String LINK_VALUE = "<https://%s/%s/%s/%s>; rel=\"latest-version\"";

  public static final String REQUIRE_AUTHENTICATION = "requireAuthentication";

  //Attribute keys
  public static final String ASSET_KIND = "asset_kind";
  public static final String ATTRIBUTES = "attributes";

  // Path Format Templates
  public static final String PATH_FORMAT_SCOPE_PACKAGENAME = "/%s/%s";
  /**
   * For example, "apple", "Foo" and "1.0.0" format to "/apple/Foo/1.0.0"; the two-argument form
   * above gives "/apple/Foo".
   */
  public static final String PATH_FORMAT_SCOPE_PACKAGENAME_VERSION = "/%s/%s/%s";

  // Git Constants
  public static final String HEAD = "HEAD";
  /**
   * Ref prefixes end in a slash so a branch or tag name can be appended directly, for example
   * "refs/tags/" + "1.0.0".
   */
  public static final String REF_HEAD = "refs/heads/";
  public static final String REF_TAGS = "refs/tags/";
  public static final String GIT_URL_SUFFIX = ".git";
  public static final String GIT_HUB = "github";
  public static final String GIT_SCHEME = "git";
  public static final int MIN_PATH_TOKENS = 3;

  public static final String CONTENT = "content";
  public static final String SOURCE_ARCHIVE = "source-archive";
  public static final String RELEASES = "releases";

  public static final String GITHUB_HOST = "github.com";
  public static final String GITHUB_HTTP_PREFIX = "https://github.com/";
  public static final String GITHUB_SSH_PREFIX = "git@github.com:";

  /**
   * Three %s arguments fill the GitHub archive path in order, the last one becoming the .zip file
   * name.
   */
  public static final String ARCHIVE_TEMPLATE = "https://github.com/%s/%s/archive/%s.zip";
  public static final String MANIFEST_TEMPLATE = "https://raw.githubusercontent.com/%s/%s/%s/Package.swift";
  public static final String GIT_URL_TEMPLATE = "https://github.com/%s/%s.git";

  public static final String TOKEN = "token";
  public static final String PROXY = "proxy";
  public static final String REMOTE_URL = "remoteUrl";

  public static final String AUTHORIZATION = "Authorization";
  /**
   * Includes the trailing space, so the header value is simply BEARER + token.
   */
  public static final String BEARER = "Bearer ";
  public static final String ACCEPT = "Accept";
  public static final String GIT_DEFAULT_BRANCH_NAME = "main";
  public static final int GIT_TIMEOUT_SECONDS = 30;
  public static final String UNKNOWN = "UNKNOWN";
  public static final String DOMAIN = "repository.swift";
  public static final String CHECKSUM = "checksum";
  public static final String REGISTRY = "registry";
  public static final String SWIFT_PACKAGE = "swift.package";
  public static final String METADATA = "metadata";

  /**
   * Collectors.toSet gives no guarantee about the set's type or mutability, so it should be read,
   * not changed.
   */
  public static final Set<String> ATTRIBUTE_KEYS = Stream.of(SCOPE, ASSET_KIND, CHECKSUM).collect(Collectors.toSet());
  /**
   * Derived values: "swift.scope", "swift.asset_kind" and "swift.checksum"; the attribute paths
   * below prefix these, giving for example "attributes.swift.scope" and
   * "assets.attributes.swift.checksum".
   */
  public static final String SCOPE_ALIAS = SWIFT + "." + SCOPE;
  public static final String ASSET_KIND_ALIAS = SWIFT + "." + ASSET_KIND;
  public static final String CHECKSUM_ALIAS = SWIFT + "." + CHECKSUM;
  public static final String SCOPE_ATTRIBUTE = ATTRIBUTES + "." + SCOPE_ALIAS;
  public static final String ASSET_KIND_ATTRIBUTE = ATTRIBUTES + "." + ASSET_KIND_ALIAS;
  public static final String CHECKSUM_ATTRIBUTE = "assets." + ATTRIBUTES + "." + CHECKSUM_ALIAS;
  public static final String SCOPE_DESC = SWIFT + " " + SCOPE;
  public static final String ASSET_KIND_DESC = SWIFT + " asset kind";
  public static final String CHECKSUM_DESC = SWIFT + " " + CHECKSUM;

  public static final String ANALYTICS_SWIFT_GROUP_DEPLOY_HANDLER = "nexus.analytics.swiftGroupDeployHandler";

  /**
   * Kept as a pattern string, not a compiled Pattern; group 1 captures the quoted text, so name:
   * "Foo" yields "Foo".
   */
  public static final String PACKAGE_N_PATTERN = "name:\\s*\"([^\"]+)\"";

  // ZIP Security Constants
  // Maximum number of entries in a ZIP archive
  public static final int MAX_ZIP_ENTRIES = 10000;
  // Maximum size per ZIP entry (100MB)
  public static final long MAX_ENTRY_SIZE = 104857600L;

  // Package Name Validation Constants
  // Letters, digits, underscore and hyphen only; must start with a letter
  public static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_-]*$");
  /**
   * NAME_PATTERN does not limit length on its own; it accepts "Foo-Bar_2" but rejects "2Foo" and
   * "Foo.Bar".
   */
  public static final int MAX_NAME_LENGTH = 128;

  // Group repository constants
  // Cache settings for "not found" results in group repositories
  public static final int GROUP_NOT_FOUND_CACHE_TTL_MINUTES = 5;
  /**
   * Caps the number of cached not-found entries, which sit alongside the five-minute expiry above.
   */
  public static final int GROUP_NOT_FOUND_CACHE_MAX_SIZE = 10000;
}
