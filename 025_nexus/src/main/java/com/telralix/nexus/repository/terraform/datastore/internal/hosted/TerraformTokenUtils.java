package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling Terraform authentication tokens in repository paths.
 * <p>
 * This enables API tokens to be embedded in Terraform URLs, supporting workflows like:
 * {@code terraform init -from-module="https://nexus.example.com/repository/terraform-hosted/TOKEN/module"}
 * <p>
 * Token heuristics:
 * - A dot with at least 4 characters before it and enough content after it marks an encrypted token
 * - Strings longer than 16 characters containing URL-encoded sequences are treated as tokens
 * - Otherwise the string must be at least 16 characters long, must not look like a lowercase
 *   hyphenated namespace, and must be valid Base64 decoding to printable text
 */
public final class TerraformTokenUtils {

  private static final Logger log = LoggerFactory.getLogger(TerraformTokenUtils.class);

  /**
   * No leading slash here. The strip methods below match "/v1/modules/" and "/v1/providers/"
   * instead.
   */
  public static final String MODULES_PATH_PREFIX = "v1/modules";

  public static final String PROVIDERS_PATH_PREFIX = "v1/providers";

  // Base64 pattern to validate if string could be a Base64-encoded token
  // Supports both standard Base64 (RFC 4648) and URL-safe Base64
  private static final Pattern BASE64_PATTERN = Pattern.compile(
      "^([A-Za-z0-9+/\\-_]{4})*([A-Za-z0-9+/\\-_]{3}=?|[A-Za-z0-9+/\\-_]{2}==?)?$"
  );

  private TerraformTokenUtils() {
    // Utility class
  }

  /**
   * Determines if a path component should be treated as an authentication token.
   * <p>
   * A component is identified as a token if it is not null or empty and:
   * - contains a dot with at least 4 characters before it and more than 5 characters from the dot on, or
   * - is longer than 16 characters and contains a URL-encoded sequence (%HH), or
   * - is at least 16 characters long, does not look like a lowercase hyphenated namespace,
   *   is valid Base64 (standard or URL-safe) and decodes to printable text
   *
   * @param component the path component to check
   * @return true if the component appears to be a Nexus authentication token
   */
  public static boolean isToken(@Nullable String component) {
    // The checks run in order, and the first two accept before the 16-character minimum is
    // applied.
    if (component == null || component.isEmpty()) {
      return false;
    }

    // Special case: If dot exists and looks like Nexus encrypted token format, accept immediately
    // Pattern: {PartA}.{PartB} where PartA >= 4 chars and PartB > 5 chars
    if (component.contains(".")) {
      // Only the first dot counts. "abcd.12345" qualifies: 4 characters before the dot and 10 - 4
      // = 6 > 5 from the dot onward. "1.2.3" does not, since its dot is at index 1.
      int dotIndex = component.indexOf('.');
      boolean hasSubstantialContent = dotIndex >= 4 && (component.length() - dotIndex) > 5;
      if (hasSubstantialContent) {
        log.debug("Token check: true (encrypted format with dot)");
        return true;
      }
    }

    // Special case: If string contains URL-encoded characters and is long enough,
    // it's likely an encoded token
    if (component.contains("%") && component.length() > 16) {
      // Check if it looks like URL-encoded data (contains %HH pattern)
      if (component.matches(".*%[0-9A-Fa-f]{2}.*")) {
        log.debug("Token check: true (URL-encoded)");
        return true;
      }
    }

    // Must be at least 16 characters to be considered a token
    if (component.length() < 16) {
      log.debug("Token check for '{}': false (too short)", component);
      return false;
    }

    // If it contains dashes, it may be a namespace, not a token
    if (component.contains("-")) {
      // Quick check: namespaces often follow pattern like "my-namespace" or "org-name"
      if (component.matches("^[a-z0-9]+(-[a-z0-9]+)+$")) {
        log.debug("Token check for '{}': false (looks like hyphenated namespace)", component);
        return false;
      }
    }

    // Check if it looks like a Base64 string and decodes to readable text
    boolean isValidBase64 = isValidBase64Token(component);
    log.debug("Token check: {} (Base64 validation)", isValidBase64);
    return isValidBase64;
  }

  /**
   * Validates if a string is a valid Base64-encoded token that decodes to printable text.
   * Supports standard and URL-safe Base64.
   *
   * @param input the string to validate
   * @return true if the string is valid Base64 and decodes to printable text
   */
  private static boolean isValidBase64Token(final String input) {
    // isToken already excludes these, but the method guards itself.
    if (input == null || input.isEmpty()) {
      return false;
    }

    // Check if string matches Base64 pattern (standard or URL-safe alphabet)
    if (!BASE64_PATTERN.matcher(input).matches()) {
      // The pattern accepts mixed alphabets and optional padding. The decoders below enforce
      // stricter rules, and their failures end in the outer catch.
      return false;
    }

    // Try to decode and verify it contains printable characters
    // Try URL-safe Base64 first
    try {
      // The URL-safe decoder rejects '+' and '/', and the standard decoder rejects '-' and '_'. A
      // string mixing both alphabets fails both and returns false. A three-character tail with a
      // single '=' also fails both.
      byte[] decodedBytes;
      try {
        // Try URL-safe Base64 decoder first (handles - and _)
        decodedBytes = Base64.getUrlDecoder().decode(input);
      } catch (IllegalArgumentException e) {
        // Fall back to standard decoder if URL-safe fails
        decodedBytes = Base64.getDecoder().decode(input);
      }
      // Malformed UTF-8 decodes to U+FFFD, which is above 255, so isPrintableText rejects it.
      String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
      // Check if decoded string contains only printable characters
      // This helps filter out binary data that might match the Base64 pattern
      return isPrintableText(decodedString);
    } catch (IllegalArgumentException e) {
      // Not a valid Base64 string
      return false;
    }
  }

  /**
   * Checks if the given string contains only printable characters.
   * Used to validate decoded Base64 tokens.
   */
  private static boolean isPrintableText(final String str) {
    // Allowed: 32-126, tab, newline, carriage return and 160-255. Controls 0-31 and 127-159 are
    // rejected.
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // Allow printable ASCII (32-126), common whitespace, and extended ASCII (160-255)
      if ((c < 32 || c > 126) && c != '\t' && c != '\n' && c != '\r' && (c < 160 || c > 255)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Extracts token from Terraform module path.
   * <p>
   * Example path patterns:
   * - Without token: v1/modules/namespace/module-name/version
   * - With token: v1/modules/TOKEN/namespace/module-name/version
   *
   * @param requestPath the full request path
   * @return the token if present, null otherwise
   */
  @Nullable
  public static String extractTokenFromModulePath(@Nullable final String requestPath) {
    // "modules" may match as a whole segment anywhere in the path, not only after "v1".
    return extractTokenFromPath(requestPath, "modules");
  }

  /**
   * Extracts token from Terraform provider path.
   * <p>
   * Example path patterns:
   * - Without token: v1/providers/NAMESPACE/type/version
   * - With token: v1/providers/TOKEN/NAMESPACE/type/version
   *
   * @param requestPath the full request path
   * @return the token if present, null otherwise
   */
  @Nullable
  public static String extractTokenFromProviderPath(@Nullable final String requestPath) {
    return extractTokenFromPath(requestPath, "providers");
  }

  /**
   * Generic token extraction from path.
   *
   * @param requestPath the full request path
   * @param pathType    "modules" or "providers"
   * @return the token if present, null otherwise
   */
  @Nullable
  private static String extractTokenFromPath(@Nullable final String requestPath, final String pathType) {
    if (requestPath == null) {
      return null;
    }

    // A leading "/" yields an empty first segment. The loop bound guarantees a next segment
    // exists. If the segment after a match is not a token, later matching segments are still
    // tried.
    String[] pathParts = requestPath.split("/");
    for (int i = 0; i < pathParts.length - 1; i++) {
      if (pathType.equals(pathParts[i]) && (i + 1) < pathParts.length) {
        String potentialToken = pathParts[i + 1];
        if (isToken(potentialToken)) {
          log.debug("Extracted authentication token from {} request path", pathType);
          return potentialToken;
        }
      }
    }
    return null;
  }

  /**
   * Removes token from module path, returning the path without the authentication token.
   *
   * @param path the request path that may contain a token
   * @return the path without the token, or the original path if no token is present
   */
  public static String stripTokenFromModulePath(final String path) {
    // Requires the leading slash, unlike the extract methods. Split limit 2 keeps the rest intact.
    // Example: "/v1/modules/abcd.efghij/ns/mod/aws/1.0.0" becomes "/v1/modules/ns/mod/aws/1.0.0".
    // A token with nothing after it is left in place.
    if (path == null || !path.startsWith("/v1/modules/")) {
      return path;
    }

    // Remove the path prefix and split into parts
    String afterPrefix = path.substring("/v1/modules/".length());
    String[] parts = afterPrefix.split("/", 2);

    // If the first part looks like a token, remove it
    // Format: TOKEN/NAMESPACE/PROVIDER/VERSION
    if (parts.length == 2 && isToken(parts[0])) {
      String strippedPath = "/v1/modules/" + parts[1];
      // Only the stripped path is logged, never the token.
      log.info("Stripped auth token from module path: [REDACTED] -> {}", strippedPath);
      return strippedPath;
    }

    return path;
  }

  /**
   * Removes token from provider path, returning the path without the authentication token.
   *
   * @param path the request path that may contain a token
   * @return the path without the token, or the original path if no token is present
   */
  public static String stripTokenFromProviderPath(final String path) {
    // Same rules as the module variant: leading slash required, and something must follow the
    // token.
    if (path == null || !path.startsWith("/v1/providers/")) {
      return path;
    }

    // Remove the path prefix and split into parts
    String afterPrefix = path.substring("/v1/providers/".length());
    String[] parts = afterPrefix.split("/", 2);

    // If the first part looks like a token, remove it
    // Format: TOKEN/NAMESPACE/TYPE/VERSION
    if (parts.length == 2 && isToken(parts[0])) {
      String strippedPath = "/v1/providers/" + parts[1];
      log.info("Stripped auth token from provider path: [REDACTED] -> {}", strippedPath);
      return strippedPath;
    }

    return path;
  }

  /**
   * Constructs a complete URL path with optional token.
   *
   * @param baseUrl        the base Nexus URL
   * @param repositoryName the repository name
   * @param pathPrefix     "v1/modules" or "v1/providers"
   * @param token          optional authentication token
   * @param remainingPath  the rest of the path (namespace/type/version etc.)
   * @return constructed URL path
   */
  public static String constructUrl(
      final String baseUrl,
      final String repositoryName,
      final String pathPrefix,
      @Nullable final String token,
      final String remainingPath) {

    // No separator trimming: a baseUrl ending in "/" produces "//repository". With token "T" the
    // result is "<baseUrl>/repository/<repo>/v1/modules/T/<remainingPath>".
    if (token != null) {
      return String.format("%s/repository/%s/%s/%s/%s",
                          baseUrl, repositoryName, pathPrefix, token, remainingPath);
    }

    return String.format("%s/repository/%s/%s/%s",
                        baseUrl, repositoryName, pathPrefix, remainingPath);
  }
}
