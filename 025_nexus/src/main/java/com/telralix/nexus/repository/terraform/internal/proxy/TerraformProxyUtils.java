package com.telralix.nexus.repository.terraform.internal.proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.repository.terraform.internal.security.TerraformUrlSignatureService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.stereotype.Component;

@Component
public class TerraformProxyUtils {

  private static final Logger log = LoggerFactory.getLogger(TerraformProxyUtils.class);

  private final ObjectMapper objectMapper;

  private final TerraformUrlSignatureService terraformUrlSignatureService;

  public TerraformProxyUtils(final TerraformUrlSignatureService terraformUrlSignatureService) {
    this.terraformUrlSignatureService = terraformUrlSignatureService;
    this.objectMapper = new ObjectMapper();
  }

  /**
   * Extracts filename from URI path.
   * 
   * @param uri provider download URI
   * @return filename (e.g., "terraform-provider-aws_5.70.0_linux_amd64.zip")
   */
  public String extractFilenameFromUri(final URI uri) {
    // Nothing is rejected here. A path ending in "/" yields "", a path without "/" is returned
    // whole (lastSlash -1 + 1 = 0), and an opaque URI's null path throws NullPointerException.
    // Example: "/dl/x_1.0_linux_amd64.zip" gives "x_1.0_linux_amd64.zip".
    final String path = uri.getPath();
    final int lastSlash = path.lastIndexOf('/');
    return path.substring(lastSlash + 1);
  }

  /**
   * Builds filename from request tokens.
   * <p>
   * - namespace, name, provider and version present: {namespace}-{name}-{provider}_{version}.zip
   * - otherwise namespace, type, version, os and arch present: {namespace}-{type}-{version}_{os}_{arch}.zip
   *
   * @param context The request context
   * @return Properly formatted filename or null if unable to build
   */
  public String buildTerraformFilename(Context context) {
    // Without matcher state there are no tokens to read, so null tells the caller no filename can
    // be built.
    TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
    if (state == null) {
      log.warn("Terraform proxy: TokenMatcher.State not found in context attributes");
      return null;
    }

    String namespace = state.getTokens().get("namespace");
    String name = state.getTokens().get("name");
    String type = state.getTokens().get("type");
    String provider = state.getTokens().get("provider");
    String version = state.getTokens().get("version");
    String os = state.getTokens().get("os");
    String arch = state.getTokens().get("arch");

    // The name/provider form wins whenever its four tokens are set, even if type, os and arch are
    // also present. Token values are inserted as-is. Example: ns, vpc, p, 1.2.0 give
    // "ns-vpc-p_1.2.0.zip"; ns, t, 1.2.0, linux, amd64 give "ns-t-1.2.0_linux_amd64.zip".
    if (namespace != null && name != null && provider != null && version != null) {
      return String.format("%s-%s-%s_%s.zip", namespace, name, provider, version);
    } else if (namespace != null && type != null && version != null && os != null && arch != null) {
      return String.format("%s-%s-%s_%s_%s.zip", namespace, type, version, os, arch);
    }

    log.warn(
        "Terraform proxy: Unable to build filename - missing required tokens. namespace={}, name={}, type={}, provider={}, version={}, os={}, arch={}",
        namespace, name, type, provider, version, os, arch);
    return null;
  }

  /**
   * Constructs the proxy download URL using current request path.
   * 
   * @param context Repository request context
   * @param repository Current repository
   * @param filename The archive filename
   * @param downloadableUrl The full upstream download URL (not used)
   * @return Proxy path /repository/:repo{requestPath}/{filename}
   */
  public String constructProxyDownloadUrl(
      final Context context,
      final Repository repository,
      final String filename,
      final URI downloadableUrl) {

    // A cleaned path takes precedence over the path the client sent.
    String requestPath = getPathFromContext(context);
    String repositoryName = repository.getName();

    // Format: /repository/{repo}{path}/{filename} (no query parameters)
    final String proxyUrl;

    // The result is host-relative: it starts with /repository/ and carries no base URL or query
    // string.
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("/repository/").append(repositoryName);

    urlBuilder.append(requestPath);

    // Ensure there's a single "/" before the filename
    if (!requestPath.endsWith("/")) {
      urlBuilder.append("/");
    }

    urlBuilder.append(filename);
    proxyUrl = urlBuilder.toString();

    log.debug("Constructed clean proxy URL without query parameters: {}", proxyUrl);
    return proxyUrl;
  }

  /**
   * Same joining rule as the URL builders, without the repository prefix. "/v1/p" and "/v1/p/"
   * both give "/v1/p/f.zip" for "f.zip".
   */
  public String constructBinaryPath(final String requestPath, final String filename) {
    String binaryPath = requestPath;
    if (!binaryPath.endsWith("/")) {
      binaryPath += "/";
    }
    binaryPath += filename;
    return binaryPath;
  }

  public JsonNode parseProviderMetadata(final Payload payload) throws IOException {
    try (InputStream inputStream = payload.openInputStream()) {
      return objectMapper.readTree(inputStream);
    }
  }

  public Optional<URI> extractDownloadUrl(final JsonNode metadataJson) {
    // path() returns a missing node rather than null for an absent key; its asText() is "". So an
    // absent key, JSON null and an empty string all give empty.
    JsonNode downloadUrlNode = metadataJson.path("download_url");
    if (downloadUrlNode.isNull() || downloadUrlNode.asText().isEmpty()) {
      log.warn("Terraform proxy: No download_url found in metadata response");
      return Optional.empty();
    }

    try {
      String downloadUrl = downloadUrlNode.asText();
      // new URI also accepts relative references, so only syntax is checked here, not that the URL
      // is absolute.
      return Optional.of(new URI(downloadUrl));
    } catch (URISyntaxException e) {
      log.error("Terraform proxy: Invalid download URL in metadata response", e);
      return Optional.empty();
    }
  }

  public Optional<URI> extractSha256SumsUrl(final JsonNode metadataJson) {
    // Same absent, null and empty handling as extractDownloadUrl, but an absent value is not
    // logged.
    JsonNode shasumsUrlNode = metadataJson.path("shasums_url");
    if (shasumsUrlNode.isNull() || shasumsUrlNode.asText().isEmpty()) {
      return Optional.empty();
    }

    try {
      String shasumsUrl = shasumsUrlNode.asText();
      return Optional.of(new URI(shasumsUrl));
    } catch (URISyntaxException e) {
      log.error("Terraform proxy: Invalid SHA256SUMS URL in metadata response", e);
      return Optional.empty();
    }
  }

  public Optional<URI> extractSha256SumsSignatureUrl(final JsonNode metadataJson) {
    JsonNode shasumsSignatureUrlNode = metadataJson.path("shasums_signature_url");
    if (shasumsSignatureUrlNode.isNull() || shasumsSignatureUrlNode.asText().isEmpty()) {
      return Optional.empty();
    }

    try {
      String shasumsSignatureUrl = shasumsSignatureUrlNode.asText();
      return Optional.of(new URI(shasumsSignatureUrl));
    } catch (URISyntaxException e) {
      log.error("Terraform proxy: Invalid SHA256SUMS signature URL in metadata response", e);
      return Optional.empty();
    }
  }

  public BytesPayload createModifiedMetadata(
      final JsonNode originalMetadata,
      final String newDownloadUrl,
      final String newShasumsUrl,
      final String newShasumsSignatureUrl) throws IOException {

    // The cast throws ClassCastException for non-object metadata. The deep copy leaves the
    // caller's tree unchanged.
    ObjectNode modifiedMetadata = ((ObjectNode) originalMetadata).deepCopy();

    // download_url is always written. The other two are replaced only when non-null, so otherwise
    // the upstream values stay.
    modifiedMetadata.put("download_url", newDownloadUrl);
    if (newShasumsUrl != null) {
      modifiedMetadata.put("shasums_url", newShasumsUrl);
    }
    if (newShasumsSignatureUrl != null) {
      modifiedMetadata.put("shasums_signature_url", newShasumsSignatureUrl);
    }

    String modifiedJsonString = objectMapper.writeValueAsString(modifiedMetadata);
    byte[] jsonBytes = modifiedJsonString.getBytes(StandardCharsets.UTF_8);

    return new BytesPayload(jsonBytes, "application/json");
  }

  /**
   * Constructs the X-Terraform-Get URL for module downloads.
   * This URL points to our /repository/:repo endpoint.
   * 
   * For modules:
   * Request: /v1/modules/namespace/name/provider/version/download
   * -> /repository/:repo/v1/modules/namespace/name/provider/version/filename
   * 
   * @param context Repository request context
   * @param repository Current repository
   * @param filename The module filename
   * @param downloadableUrl The full upstream download URL
   * @return X-Terraform-Get proxy path, or null if downloadableUrl is null
   */
  public String constructModuleProxyDownloadUrl(
      final Context context,
      final Repository repository,
      final String filename,
      final URI downloadableUrl) {

    // downloadableUrl is used only for this null check; the path comes from the request.
    if (downloadableUrl == null) {
      log.error("Cannot construct proxy URL: downloadableUrl is null for filename: {}", filename);
      return null;
    }

    String proxyUrl = buildProxyUrl(context, repository, filename);

    log.debug("Constructed clean module proxy URL without query parameters: {}", proxyUrl);
    return proxyUrl;
  }

  /**
   * Builds the proxy URL for module downloads.
   * 
   * @param context Repository request context
   * @param repository Current repository
   * @param filename The module filename
   * @return The proxy URL path
   */
  private String buildProxyUrl(Context context, Repository repository, String filename) {
    String requestPath = getPathFromContext(context);
    String repositoryName = repository.getName();

    // Build URL without /download (pattern: /repository/{repo}{path}/{filename})
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("/repository/").append(repositoryName);

    // Remove /download from requestPath; the filename takes its place
    String pathWithoutDownload = StringUtils.removeEnd(requestPath, "/download");
    // Only a trailing "/download" segment is removed; earlier segments stay as-is. Example:
    // "/v1/modules/ns/n/p/1.0.0/download" with "ns-n-p_1.0.0.zip" gives
    // "/repository/{repo}/v1/modules/ns/n/p/1.0.0/ns-n-p_1.0.0.zip".
    urlBuilder.append(pathWithoutDownload);

    // Ensure there's a single "/" before the filename
    if (!pathWithoutDownload.endsWith("/")) {
      urlBuilder.append("/");
    }

    urlBuilder.append(filename);
    return urlBuilder.toString();
  }

  /**
   * Mirrors buildProxyUrl without the /repository/{repo} prefix. Both must strip "/download" the
   * same way, or this path and the URL given to the client no longer agree.
   */
  public String constructModuleBinaryPath(final String requestPath, final String filename) {
    // Build: {requestPath}/{filename}
    // requestPath already includes /download, so we need to remove it first
    // because the filename replaces it in the download URL structure
    String binaryPath = StringUtils.removeEnd(requestPath, "/download");
    if (!binaryPath.endsWith("/")) {
      binaryPath += "/";
    }
    binaryPath += filename;
    return binaryPath;
  }

  /**
   * Extracts the X-Terraform-Get header from an upstream HTTP response.
   * 
   * This header points to the actual binary URL for module downloads.
   * 
   * @param httpResponse The HTTP response from upstream
   * @return Optional containing the X-Terraform-Get URL, or empty if not found
   */
  public Optional<String> extractTerraformGetHeader(final HttpResponse httpResponse) {
    // Look for X-Terraform-Get header
    Header xTerraformGetHeader = httpResponse.getFirstHeader("X-Terraform-Get");

    // Only the first X-Terraform-Get header is read; a null or empty value counts as absent.
    if (xTerraformGetHeader == null || xTerraformGetHeader.getValue() == null
        || xTerraformGetHeader.getValue().isEmpty()) {
      log.warn("Terraform proxy: No X-Terraform-Get header found in response");
      return Optional.empty();
    }

    String downloadUrl = xTerraformGetHeader.getValue();

    return Optional.of(downloadUrl);
  }

  /**
   * Inserts the encrypted form of the context's decrypted token into the request path,
   * right after the /v1/modules/ or /v1/providers/ prefix.
   * 
   * @param context Repository request context
   * @param requestPath The request path
   * @return The path with the encrypted token, or the unchanged path if no token or no matching prefix
   */
  private String addEncryptedTokenToPath(final Context context, final String requestPath) {
    // Get the decrypted token from context
    final String decryptedToken = context.getAttributes().get("decryptedToken", String.class);

    if (StringUtils.isBlank(decryptedToken)) {
      return requestPath;
    }

    // Encrypt the token to add to URL
    final String encryptedToken = terraformUrlSignatureService.encryptToken(decryptedToken);

    // Insert encrypted token into path after the service prefix
    // /v1/modules/namespace/.../download -> /v1/modules/{encryptedToken}/namespace/.../download
    // /v1/providers/namespace/.../download -> /v1/providers/{encryptedToken}/namespace/.../download
    if (requestPath.startsWith("/v1/modules/")) {
      return requestPath.replaceFirst("/v1/modules/", "/v1/modules/" + encryptedToken + "/");
    } else if (requestPath.startsWith("/v1/providers/")) {
      return requestPath.replaceFirst("/v1/providers/", "/v1/providers/" + encryptedToken + "/");
    }

    // Fallback: shouldn't reach here with valid Terraform registry paths
    log.warn("Path does not match expected pattern - cannot add encrypted token");
    return requestPath;
  }

  /**
   * Gets the request path from context, preferring the "cleanedPath" attribute over the original path.
   */
  private String getPathFromContext(final Context context) {
    // A blank cleanedPath falls back to the raw request path.
    String cleanedPath = context.getAttributes().get("cleanedPath", String.class);
    return StringUtils.isNotBlank(cleanedPath) ? cleanedPath : context.getRequest().getPath();
  }

  /**
   * Validates that the base URL is configured and returns it.
   * 
   * @return The configured base URL
   * @throws IllegalStateException if base URL is not configured
   */
  protected String getValidatedBaseUrl() {
    String baseUrl = BaseUrlHolder.get();
    // Whitespace-only counts as unset, but the value is returned untrimmed.
    if (baseUrl == null || baseUrl.trim().isEmpty()) {
      log.error(
          "Terraform proxy: Base URL is not configured. " +
              "Please configure it in System > API > Base URL");
      // Unchecked, so callers that catch only IOException let it propagate.
      throw new IllegalStateException("Base URL is not configured");
    }
    return baseUrl;
  }

  /**
   * Parses a download URL string into a URI object.
   *
   * @param downloadUrl The download URL string
   * @return Optional containing the parsed URI, or empty if invalid
   */
  public Optional<URI> parseDownloadUri(final String downloadUrl) {
    try {
      // new URI(null) throws NullPointerException rather than returning empty.
      return Optional.of(new URI(downloadUrl));
    } catch (URISyntaxException e) {
      log.error("Terraform proxy: Invalid download URL: {}", downloadUrl, e);
      return Optional.empty();
    }
  }

  /**
   * Creates JSON metadata for Terraform module download.
   * 
   * @param downloadUrl The URL to include in the metadata
   * @return JSON bytes containing the download metadata
   * @throws IOException if JSON serialization fails
   */
  public byte[] createModuleMetadataJson(final String downloadUrl) throws IOException {
    ObjectNode jsonObject = objectMapper.createObjectNode();
    // The key is hyphenated, unlike the underscore keys in provider metadata.
    jsonObject.put("download-url", downloadUrl);

    // Use pretty printer to format JSON with line breaks
    return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(jsonObject);
  }
}
