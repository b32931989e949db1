package com.telralix.nexus.repository.terraform.internal.proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler for Terraform module metadata requests.
 * Returns 404 if no metadata exists.
 * Returns 204 with X-Terraform-Get header pointing to tarball download.
 */
@Component
@Scope("prototype")
public class TerraformModuleMetadataHandler implements Handler {

  private static final Logger log = LoggerFactory.getLogger(TerraformModuleMetadataHandler.class);
  private static final String X_TERRAFORM_GET_HEADER = "X-Terraform-Get";

  /**
   * This handler uses its own default ObjectMapper, not an injected one.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final TerraformProxyUtils terraformProxyUtils;

  public TerraformModuleMetadataHandler(TerraformProxyUtils terraformProxyUtils) {
    this.terraformProxyUtils = terraformProxyUtils;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull Context context) throws Exception {
    ProxyFacet proxyFacet = context.getRepository().facet(ProxyFacet.class);

    // Fetch metadata JSON through the proxy facet
    Content content = proxyFacet.get(context);

    // A null from the proxy facet means nothing was fetched or cached, and the client gets 404.
    if (content == null) {
      log.debug("No content found for MODULE_METADATA, returning 404");
      return HttpResponses.notFound();
    }

    // Extract download URL from JSON and build proxy URL
    String originalDownloadUrl = extractDownloadUrlFromJson(content);
    // An empty download-url is treated the same as a missing one and ends in 404.
    if (originalDownloadUrl != null && !originalDownloadUrl.isEmpty()) {
      String proxyUrl = buildProxyUrl(context, originalDownloadUrl);
      log.debug("Returning module metadata with proxy URL: {} (original: {})", proxyUrl, originalDownloadUrl);

      // A 204 has no body, so the client takes the download location from the X-Terraform-Get
      // header. That location points back at this repository, not upstream.
      Response response = HttpResponses.noContent();
      response.getHeaders().set(X_TERRAFORM_GET_HEADER, proxyUrl);
      return response;
    }

    // If no download URL exists, return 404
    log.warn("No download URL found in cached metadata at path: {}, returning 404",
      context.getRequest().getPath());
    return HttpResponses.notFound();
  }

  /**
   * Builds the proxy download URL for the client.
   * Format: {baseUrl}/repository/{repoName}{requestPathWithoutDownload}/{filename}
   *
   * @param context The request context
   * @param originalDownloadUrl The original download URL from upstream registry
   * @return Full proxy URL, or the original URL if no filename can be built
   */
  private String buildProxyUrl(Context context, String originalDownloadUrl) {
    String requestPath = context.getRequest().getPath();

    // Extract token from request path (result unused)
    extractTokenFromPath(requestPath);

    // Get validated base URL
    String baseUrl = terraformProxyUtils.getValidatedBaseUrl();

    // Get repository name from request
    String repositoryName = context.getRepository().getName();

    // Build Terraform-compatible filename
    String filename = terraformProxyUtils.buildTerraformFilename(context);

    // Without a filename the upstream URL is sent as is, and the client downloads from upstream
    // directly.
    if (filename == null) {
      log.warn("Could not build filename from context, returning original URL");
      return originalDownloadUrl;
    }

    // Build proxy URL
    // Request path: /modules/{namespace}/{name}/{provider}/{version}/download
    // Remove "/download" and append filename
    String pathWithoutDownload = requestPath.replaceFirst("/download$", "");

    // Build URL with forward slash before filename
    StringBuilder proxyUrl = new StringBuilder(baseUrl)
      .append("/repository/")
      .append(repositoryName)
      .append(pathWithoutDownload);

    // Ensure forward slash before filename
    if (!pathWithoutDownload.endsWith("/")) {
      proxyUrl.append("/");
    }

    // Example: /modules/ns/vpc/aws/1.0.0/download becomes
    // {baseUrl}/repository/{repoName}/modules/ns/vpc/aws/1.0.0/{filename}.
    proxyUrl.append(filename);

    return proxyUrl.toString();
  }

  /**
   * Extracts a token from the request path: the path segment directly after "modules",
   * if it is longer than 40 characters and consists only of token characters.
   *
   * @param requestPath The request path
   * @return The token, or null if not found
   */
  private String extractTokenFromPath(String requestPath) {
    String[] pathParts = requestPath.split("/");
    for (int i = 0; i < pathParts.length - 1; i++) {
      if ("modules".equals(pathParts[i]) && i + 1 < pathParts.length) {
        String potentialToken = pathParts[i + 1];
        // Length check to avoid treating ordinary segments as tokens
        if (potentialToken.length() > 40 && potentialToken.matches("[A-Za-z0-9_\\-\\.=]+")) {
          return potentialToken;
        }
      }
    }
    return null;
  }

  /**
   * Extracts the download URL from the JSON response.
   * Expected format: { "download-url": "..." }
   *
   * @param content The JSON content
   * @return The download URL, or null if not found or invalid
   */
  private String extractDownloadUrlFromJson(Content content) {
    try (InputStream inputStream = content.openInputStream()) {
      JsonNode jsonNode = objectMapper.readTree(inputStream);
      // get returns null when the field is absent or when the root is not an object.
      JsonNode downloadUrlNode = jsonNode.get("download-url");

      if (downloadUrlNode != null && !downloadUrlNode.isNull()) {
        // asText gives the text form of a scalar and "" for an object or array, which the caller
        // then treats as missing.
        return downloadUrlNode.asText();
      }

      log.warn("download-url field not found in JSON content");
      return null;
    } catch (Exception e) {
      // Unreadable or malformed JSON is logged and returns null, so the request ends in 404 rather
      // than an exception.
      log.error("Failed to parse JSON content for module metadata", e);
      return null;
    }
  }
}
