package com.telralix.nexus.repository.terraform.internal.proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler for provider metadata requests.
 * 
 * Pattern: Fetch upstream metadata -> Transform JSON (rewrite URLs to proxy paths) -> Return.
 * <p>
 * This handler:
 * 1. Fetches provider metadata from upstream
 * 2. Rewrites download_url, shasums_url, and shasums_signature_url to proxy paths
 * 3. Returns modified metadata JSON
 */
@Component
@Scope("prototype")
public class TerraformProviderMetadataHandler implements Handler {

  private static final Logger log = LoggerFactory.getLogger(TerraformProviderMetadataHandler.class);

  /**
   * Shared by all requests; an ObjectMapper that is never reconfigured can be used from several
   * threads.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final TerraformProxyUtils terraformProxyUtils;

  public TerraformProviderMetadataHandler(final TerraformProxyUtils terraformProxyUtils) {
    this.terraformProxyUtils = terraformProxyUtils;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {

    final ProxyFacet proxyFacet = context.getRepository().facet(ProxyFacet.class);

    // Let ProxyFacet handle cache lookup and fetching
    final Content content = proxyFacet.get(context);

    // ProxyFacet returned nothing for this request, so the client gets 404.
    if (content == null) {
      log.debug("No content found for PROVIDER_METADATA, returning 404");
      return HttpResponses.notFound();
    }

    // Rewrite URLs in the metadata JSON to point to our proxy endpoints
    final byte[] modifiedJson = rewriteUrlsInProviderMetadata(context, content);

    // Unparseable or non-object metadata is passed through unchanged, so the client still gets it,
    // with the upstream URLs in place.
    if (modifiedJson == null) {
      log.warn("Failed to rewrite URLs in provider metadata at path: {}, returning original content",
          context.getRequest().getPath());
      return HttpResponses.ok(content);
    }

    // Create new content with modified JSON
    final Content modifiedContent = new Content(new BytesPayload(modifiedJson, "application/json"));

    // Preserve attributes from original content using key-value pairs
    content.getAttributes().backing()
        .forEach((key, value) -> modifiedContent.getAttributes().set(key, value));

    log.debug("Returning provider metadata with rewritten proxy URLs for path: {}",
        context.getRequest().getPath());

    return HttpResponses.ok(modifiedContent);
  }

  /**
   * Rewrites upstream URLs in provider metadata JSON to point to our proxy endpoints.
   * 
   * Transforms:
   * - download_url: https://releases.hashicorp.com/.../file.zip
   * -> {baseUrl}/repository/:repo{requestPath}/file.zip
   * 
   * - shasums_url: https://releases.hashicorp.com/.../SHA256SUMS
   * -> {baseUrl}/repository/:repo{requestPath}/SHA256SUMS
   * 
   * - shasums_signature_url: https://releases.hashicorp.com/.../SHA256SUMS.sig
   * -> {baseUrl}/repository/:repo{requestPath}/SHA256SUMS.sig
   * 
   * @param context The request context
   * @param content The upstream provider metadata
   * @return The modified JSON bytes, or null if processing failed
   */
  private byte[] rewriteUrlsInProviderMetadata(final Context context, final Content content) {
    // Malformed JSON raises JsonProcessingException, which is an IOException, so it lands in the
    // catch below and yields null rather than failing the request.
    try (InputStream inputStream = content.openInputStream()) {

      final JsonNode jsonNode = OBJECT_MAPPER.readTree(inputStream);
      // Arrays and scalars have no fields to rewrite; null makes handle() send the original bytes.
      if (!jsonNode.isObject()) {
        log.warn("Provider metadata is not a JSON object");
        return null;
      }

      final ObjectNode metadata = (ObjectNode) jsonNode;
      // The raw request path is the base for every rewritten URL, so assets resolve beneath the
      // path the metadata was requested at.
      final String requestPath = context.getRequest().getPath();

      // Rewrite download_url
      if (metadata.has("download_url")) {
        // Each field is handled on its own: an absent field stays absent, and one whose filename
        // cannot be used keeps its upstream value.
        final String upstreamDownloadUrl = metadata.get("download_url").asText();
        final String proxyDownloadUrl =
            buildProxyUrlForProviderAsset(context, requestPath, upstreamDownloadUrl);
        metadata.put("download_url", proxyDownloadUrl);
        log.debug("Rewrote download_url: {} -> {}", upstreamDownloadUrl, proxyDownloadUrl);
      }

      // Rewrite shasums_url
      if (metadata.has("shasums_url")) {
        final String upstreamShasumsUrl = metadata.get("shasums_url").asText();
        final String proxyShasumsUrl =
            buildProxyUrlForProviderAsset(context, requestPath, upstreamShasumsUrl);
        metadata.put("shasums_url", proxyShasumsUrl);
        log.debug("Rewrote shasums_url: {} -> {}", upstreamShasumsUrl, proxyShasumsUrl);
      }

      // Rewrite shasums_signature_url
      if (metadata.has("shasums_signature_url")) {
        final String upstreamSigUrl = metadata.get("shasums_signature_url").asText();
        final String proxySigUrl =
            buildProxyUrlForProviderAsset(context, requestPath, upstreamSigUrl);
        metadata.put("shasums_signature_url", proxySigUrl);
        log.debug("Rewrote shasums_signature_url: {} -> {}", upstreamSigUrl, proxySigUrl);
      }

      // Serialize back to bytes
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // put() on an existing key replaces the value in place, so the upstream key order is kept in
      // the output.
      OBJECT_MAPPER.writeValue(outputStream, metadata);
      return outputStream.toByteArray();

    } catch (IOException e) {
      log.error("Failed to rewrite URLs in provider metadata", e);
      return null;
    }
  }

  /**
   * Builds a proxy URL for a provider asset (download, SHA256SUMS, or signature).
   * 
   * Extracts the filename from the upstream URL and constructs a proxy URL using
   * the current request path as base.
   * 
   * @param context The request context
   * @param requestPath The current v1 API request path
   * @param upstreamUrl The upstream URL to rewrite
   * @return The proxy URL pointing to our /repository/:repo endpoint
   */
  private String buildProxyUrlForProviderAsset(final Context context, final String requestPath,
      final String upstreamUrl) {
    // Extract filename from upstream URL
    // Example: https://releases.hashicorp.com/.../example_0.1.0_darwin_amd64.zip?checksum=...
    // -> example_0.1.0_darwin_amd64.zip
    final String filename = extractFilenameFromUrl(upstreamUrl);
    if (filename == null) {
      log.warn("Could not extract filename from upstream URL: {}", upstreamUrl);
      return upstreamUrl; // Return original URL as fallback
    }

    // SECURITY: Validate filename before using it to construct URLs
    // This prevents path traversal attacks if malicious metadata has filenames like "../../etc/passwd"
    if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
      // The check runs on the percent-decoded path segment from getPath(), so encoded dots,
      // slashes or backslashes in the upstream URL are rejected too.
      log.warn("Invalid or suspicious filename from upstream URL: {}", upstreamUrl);
      return upstreamUrl; // Return original URL instead of constructing with suspicious filename
    }

    // Get base URL from BaseUrlHolder (throws if not configured)
    final String baseUrl = terraformProxyUtils.getValidatedBaseUrl();
    // The IllegalStateException thrown when no base URL is set is not an IOException, so it
    // escapes handle() instead of falling back to the original content.
    final String repositoryName = context.getRepository().getName();

    // Build proxy URL: baseUrl + "/repository/" + repo + requestPath + "/" + filename
    final StringBuilder proxyUrl = new StringBuilder(baseUrl)
        .append("/repository/").append(repositoryName)
        .append(requestPath);

    // Ensure there's a single "/" before the filename (requestPath might or might not end with "/")
    if (!requestPath.endsWith("/")) {
      proxyUrl.append("/");
    }

    // Example: requestPath "/v1/providers/ns/p/1.0.0/download/linux/amd64" and filename "p.zip"
    // give {baseUrl}/repository/{repo}/v1/providers/ns/p/1.0.0/download/linux/amd64/p.zip.
    proxyUrl.append(filename);

    return proxyUrl.toString();
  }

  /**
   * Extracts the filename from a URL.
   * 
   * Example: https://releases.hashicorp.com/.../example_0.1.0_darwin_amd64.zip?checksum=sha256:abc
   * -> example_0.1.0_darwin_amd64.zip
   * 
   * @param url The URL to extract filename from
   * @return The filename, or null if extraction failed
   */
  private String extractFilenameFromUrl(String url) {
    // Null and empty input yield null, which the caller treats as keep the upstream URL.
    if (url == null || url.isEmpty()) {
      return null;
    }

    try {
      final URI uri = new URI(url);
      // getPath() drops the query and fragment and decodes percent escapes, so a "?checksum=..."
      // suffix never reaches the filename.
      final String path = uri.getPath();

      // An opaque URI has a null path and a URI with only scheme and host has an empty one;
      // neither has a filename.
      if (path == null || path.isEmpty()) {
        return null;
      }

      // Find last slash and extract everything after it
      final int lastSlashIndex = path.lastIndexOf('/');
      // A path ending in "/" or containing no "/" gives null. Example: "/a/b/x.zip" has its last
      // slash at 4 with length 10, so "x.zip" is returned; "/a/b/" fails the length check.
      if (lastSlashIndex >= 0 && lastSlashIndex < path.length() - 1) {
        return path.substring(lastSlashIndex + 1);
      }

      return null;

    } catch (URISyntaxException e) {
      log.warn("Invalid URL syntax: {}", url, e);
      return null;
    }
  }
}
