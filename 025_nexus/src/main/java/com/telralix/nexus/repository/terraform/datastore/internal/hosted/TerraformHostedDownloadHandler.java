package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.TerraformPaths;
import com.telralix.nexus.repository.terraform.internal.analytics.TerraformAnalyticsService;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformHostedFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformSigningFacet;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser.ParsedPath;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Download handler for Terraform hosted repository using datastore-backed storage.
 * Handles GET requests for module and provider downloads, metadata, and index.json generation.
 */
@Component
@Singleton
public class TerraformHostedDownloadHandler extends ComponentSupport implements Handler
{
  /**
   * One mapper is shared by all requests and is never reconfigured after creation.
   */
  private static final TerraformPathParser PATH_PARSER = new TerraformPathParser();
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final TerraformProviderMetadataGenerator metadataGenerator;
  @Nullable
  private TerraformAnalyticsService analyticsService;

  @Inject
  public TerraformHostedDownloadHandler(
      final TerraformProviderMetadataGenerator metadataGenerator)
  {
    this.metadataGenerator = metadataGenerator;
  }

  /**
   * Sets the optional analytics service if available.
   * @Lazy defers resolution until first use.
   */
  @Autowired(required = false)
  @Lazy
  public void setAnalyticsService(@Nullable final TerraformAnalyticsService analyticsService) {
    this.analyticsService = analyticsService;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception
  {
    try {
      final String path = context.getRequest().getPath();

      // Handle versions.json by dropping the ".json" suffix so it routes to the versions handler
      String normalizedPath = path.endsWith("versions.json") ? path.substring(0, path.length() - 5) : path;

      // Strip authentication token from module and provider paths if present
      normalizedPath = TerraformTokenUtils.stripTokenFromModulePath(normalizedPath);
      // This runs on the path already trimmed of ".json". For example ".../versions.json" becomes
      // ".../versions" (5 characters dropped), so the parser never sees the suffix or a token.
      normalizedPath = TerraformTokenUtils.stripTokenFromProviderPath(normalizedPath);

      // Parse path using centralized parser
      final Optional<ParsedPath> parsedOpt = PATH_PARSER.parse(normalizedPath);

      // An unparseable path gives 404, not 400. Only an IllegalArgumentException thrown later
      // yields 400.
      if (parsedOpt.isEmpty()) {
        log.debug("Invalid Terraform path for download: {}", path);
        return HttpResponses.notFound();
      }

      final ParsedPath parsed = parsedOpt.get();
      // Routing uses the normalized path. The raw request path is read again only where the token
      // is needed.
      return routeRequest(context, parsed, normalizedPath);

    } catch (IllegalArgumentException e) {
      // Any IllegalArgumentException from parsing or routing becomes 400 with its message. All
      // other exceptions propagate to the caller.
      log.warn("Bad request for download: {}", e.getMessage());
      return HttpResponses.badRequest(e.getMessage());
    }
  }

  /**
   * Routes the request to the module or provider handler based on the parsed path type.
   */
  private Response routeRequest(final Context context, final ParsedPath parsed, final String path) throws IOException {
    final AssetKind assetKind = parsed.getAssetKind();

    if (assetKind == AssetKind.WELL_KNOWN) {
      return serviceDiscovery();
    }

    // Module paths are checked before provider paths. A path that is neither gives 404.
    if (parsed.isModule()) {
      return handleModuleRequest(context, parsed, assetKind, path);
    }

    if (parsed.isProvider()) {
      return handleProviderRequest(context, parsed, assetKind, path);
    }

    log.debug("Unknown path type for download: {}", assetKind);
    return HttpResponses.notFound();
  }

  /**
   * The service discovery document: the base paths of the module and provider APIs. They are relative to the
   * document ("/repository/{name}/.well-known/terraform.json"), so they name the APIs of the repository a client
   * asked, also where a proxy or a group passes this document on.
   */
  private Response serviceDiscovery() throws IOException {
    Map<String, String> services = new LinkedHashMap<>();
    services.put("modules.v1", ".." + TerraformPaths.MODULES_PATH + "/");
    services.put("providers.v1", ".." + TerraformPaths.PROVIDER_PATH + "/");
    return HttpResponses.ok(new StringPayload(OBJECT_MAPPER.writeValueAsString(services), "application/json"));
  }

  /**
   * Handles module-related requests (GET only).
   */
  private Response handleModuleRequest(
      final Context context,
      final ParsedPath parsed,
      final AssetKind assetKind,
      final String path) throws IOException {

    final TerraformHostedFacet facet = getFacet(context);

    // Module versions: GET /v1/modules/{namespace}/{name}/{provider}/versions
    if (assetKind == AssetKind.MODULE_VERSIONS) {
      // Stored versions asset has a .json extension
      String versionsPath = path;
      if (versionsPath.endsWith("/versions")) {
        versionsPath = versionsPath + ".json";
      }
      log.debug("Looking up module versions at path: {}", versionsPath);
      return fetchContent(
          facet.getModuleVersions(
              parsed.getNamespace(),
              parsed.getName(),
              parsed.getProvider()),
          "Module versions",
          parsed.getNamespace(),
          parsed.getName(),
          parsed.getProvider());
    }

    // Module version metadata: GET /v1/modules/{namespace}/{name}/{provider}/{version}
    if (assetKind == AssetKind.MODULE_VERSION) {
      return fetchContent(
          facet.getModuleVersionMetadata(
              parsed.getNamespace(),
              parsed.getName(),
              parsed.getProvider(),
              parsed.getVersion()),
          "Module version metadata",
          parsed.getNamespace(),
          parsed.getName(),
          parsed.getProvider(),
          parsed.getVersion());
    }

    // Module metadata requests are not served here; reaching this point means the routes
    // are ordered wrongly, so return 404
    if (assetKind == AssetKind.MODULE_METADATA) {
      // Returning 404 here keeps a misrouted request from falling through to the archive lookup
      // below.
      log.warn("Module download endpoint reached TerraformHostedDownloadHandler - check route ordering");
      return HttpResponses.notFound();
    }

    // Module archive
    return fetchContent(
        facet.getModule(
            parsed.getNamespace(),
            parsed.getName(),
            parsed.getProvider(),
            parsed.getVersion(),
            parsed.getFilename()),
        "Module",
        parsed.getNamespace(),
        parsed.getName(),
        parsed.getProvider(),
        parsed.getVersion(),
        parsed.getFilename());
  }

  /**
   * Handles provider-related requests (GET only).
   */
  private Response handleProviderRequest(
      final Context context,
      final ParsedPath parsed,
      final AssetKind assetKind,
      final String path) throws IOException {

    final TerraformHostedFacet facet = getFacet(context);

    // Provider versions: GET /v1/providers/{namespace}/{type}/versions
    if (assetKind == AssetKind.PROVIDER_VERSIONS) {
      // Stored versions asset has a .json extension
      String versionsPath = path;
      if (versionsPath.endsWith("/versions")) {
        versionsPath = versionsPath + ".json";
      }
      log.debug("Looking up provider versions at path: {}", versionsPath);
      return fetchContent(
          facet.getProviderVersions(
              parsed.getNamespace(),
              parsed.getName()),
          "Provider versions",
          parsed.getNamespace(),
          parsed.getName());
    }

    // Provider metadata: GET /v1/providers/{namespace}/{type}/{version}
    if (assetKind == AssetKind.PROVIDER_METADATA) {
      return fetchContent(
          facet.getProviderMetadata(
              parsed.getNamespace(),
              parsed.getName(),
              parsed.getVersion()),
          "Provider metadata",
          parsed.getNamespace(),
          parsed.getName(),
          parsed.getVersion());
    }

    // Provider binary with special handling for index.json generation
    if (assetKind == AssetKind.PROVIDER && parsed.getFilename() == null) {
      // No filename: generate index.json dynamically
      // URL format: /v1/providers/{namespace}/{name}/{version}/download/{os}/{arch}/
      log.debug("Generating provider metadata on-demand for {}/{} {}  ({}/{})",
          parsed.getNamespace(), parsed.getName(), parsed.getVersion(),
          parsed.getOs(), parsed.getArchitecture());

      // Exceptions from this call are not caught here. A missing base URL propagates as
      // IllegalStateException, and a missing archive hash propagates as IOException.
      return generateProviderIndexJson(
          context,
          parsed.getNamespace(), parsed.getName(), parsed.getVersion(),
          parsed.getOs(), parsed.getArchitecture());
    }

    // Regular provider binary file
    return fetchContent(
        facet.getProvider(
            parsed.getNamespace(),
            parsed.getName(),
            parsed.getVersion(),
            parsed.getOs(),
            parsed.getArchitecture(),
            parsed.getFilename()),
        "Provider binary",
        parsed.getNamespace(),
        parsed.getName(),
        parsed.getVersion(),
        parsed.getOs(),
        parsed.getArchitecture(),
        parsed.getFilename());
  }

  /**
   * Records a module download for analytics if the service is available.
   */
  private void recordModuleDownload(final Context context, final ParsedPath parsed, final long bytes) {
    if (analyticsService != null) {
      try {
        analyticsService.recordModuleDownload(
            context.getRepository().getName(),
            parsed.getNamespace(),
            parsed.getName(),
            parsed.getProvider(),
            parsed.getVersion(),
            bytes);
      } catch (Exception e) {
        log.debug("Failed to record module download analytics", e);
      }
    }
  }

  /**
   * Records a provider download for analytics if the service is available.
   */
  private void recordProviderDownload(final Context context, final ParsedPath parsed, final long bytes) {
    if (analyticsService != null) {
      try {
        analyticsService.recordProviderDownload(
            context.getRepository().getName(),
            parsed.getNamespace(),
            parsed.getProvider(),
            parsed.getVersion(),
            parsed.getOs(),
            parsed.getArchitecture(),
            bytes);
      } catch (Exception e) {
        log.debug("Failed to record provider download analytics", e);
      }
    }
  }

  /**
   * Helper method to get the hosted facet from the repository.
   */
  private TerraformHostedFacet getFacet(final Context context) {
    return context.getRepository().facet(TerraformHostedFacet.class);
  }

  /**
   * Helper method to fetch content and return appropriate HTTP response.
   * Returns 404 if content is null, otherwise returns 200 with the content.
   */
  private Response fetchContent(
      final Content content,
      final String resourceType,
      final Object... pathComponents) {

    // resourceType and pathComponents feed only the debug message. They have no effect on the
    // response.
    if (content == null) {
      log.debug("{} not found: {}", resourceType, String.join("/", toStringArray(pathComponents)));
      return HttpResponses.notFound();
    }

    return HttpResponses.ok(content);
  }

  /**
   * Helper method to convert varargs to string array for logging.
   */
  private String[] toStringArray(final Object... objects) {
    String[] result = new String[objects.length];
    for (int i = 0; i < objects.length; i++) {
      // String.join takes only CharSequence elements, so each varargs Object is converted here,
      // with null written as "null".
      result[i] = objects[i] != null ? objects[i].toString() : "null";
    }
    return result;
  }

  /**
   * Generates provider index.json metadata on-demand.
   * Format follows Registry Provider Package API specification.
   */
  private Response generateProviderIndexJson(
      final Context context,
      final String namespace,
      final String type,
      final String version,
      final String os,
      final String architecture) throws IOException {

    // All URLs in index.json are absolute, so without a base URL the document cannot be built.
    final String baseUrl = BaseUrlHolder.get();

    if (baseUrl == null || baseUrl.trim().isEmpty()) {
      throw new IllegalStateException("Base URL is not configured");
    }

    // Get the repository for token/download URL construction
    final String repositoryName = context.getRepository().getName();

    final TerraformContentFacet contentFacet = context.getRepository().facet(TerraformContentFacet.class);

    // For example type "aws", version "5.0.0", os "linux" and arch "amd64" give
    // "terraform-provider-aws_5.0.0_linux_amd64". The finder then appends the extension.
    String baseFilename = String.format("terraform-provider-%s_%s_%s_%s", type, version, os, architecture);
    // This must match the stored asset path exactly, trailing "/" included, because the finder
    // concatenates basePath and filename directly.
    String basePath = String.format("/v1/providers/%s/%s/%s/download/%s/%s/", namespace, type, version, os, architecture);

    // Look up the provider binary under any supported archive extension
    Optional<TerraformArchiveFinder.ArchiveResult> archiveResultOpt =
        TerraformArchiveFinder.findArchive(contentFacet, basePath, baseFilename);

    if (archiveResultOpt.isEmpty()) {
      log.debug("Provider binary not found for {}/{} {} ({}/{})", namespace, type, version, os, architecture);
      return HttpResponses.notFound();
    }

    TerraformArchiveFinder.ArchiveResult archiveResult = archiveResultOpt.get();
    String filename = archiveResult.getFilename();
    // The hash comes from the blob's stored checksums. A missing blob and a missing SHA256 entry
    // both end in an IOException, because Optional.map turns a null result into empty.
    FluentAsset providerAsset = archiveResult.getAsset();

    // Get SHA256 hash from asset
    String sha256Hash = providerAsset.blob()
        .map(blob -> blob.checksums().get(HashAlgorithm.SHA256.name()))
        .orElseThrow(() -> new IOException("SHA256 hash not found for provider binary"));

    // Extract token from request path if present (for authenticated Terraform CLI requests)
    final String requestPath = context.getRequest().getPath();
    // The token is read from the raw request path because normalizedPath has already had it
    // removed. A null token builds URLs without one.
    final String token = TerraformTokenUtils.extractTokenFromProviderPath(requestPath);

    // Build URLs using TerraformTokenUtils to include token if present
    // - SHA256SUMS is generic and used for all platforms
    // - SHA256SUMS.sig is the GPG signature for SHA256SUMS
    final String downloadUrl = TerraformTokenUtils.constructUrl(baseUrl, repositoryName, "v1/providers", token,
        String.format("%s/%s/%s/download/%s/%s/%s", namespace, type, version, os, architecture, filename));
    final String shasumsUrl = TerraformTokenUtils.constructUrl(baseUrl, repositoryName, "v1/providers", token,
        String.format("%s/%s/%s/download/%s/%s/SHA256SUMS", namespace, type, version, os, architecture));
    final String shasumsSignatureUrl = TerraformTokenUtils.constructUrl(baseUrl, repositoryName, "v1/providers", token,
        String.format("%s/%s/%s/download/%s/%s/SHA256SUMS.sig", namespace, type, version, os, architecture));

    log.debug("Generated provider URLs {} token - download_url: {}",
        token != null ? "with" : "without", downloadUrl);

    // Generate index.json with complete Registry Provider Package structure
    final Map<String, Object> indexData = new LinkedHashMap<>();
    // LinkedHashMap keeps insertion order, so the JSON keys are written in the order of these
    // puts.
    indexData.put("protocols", List.of("5.0"));
    indexData.put("os", os);
    indexData.put("arch", architecture);
    indexData.put("filename", filename);
    indexData.put("download_url", downloadUrl);
    indexData.put("shasums_url", shasumsUrl);
    indexData.put("shasums_signature_url", shasumsSignatureUrl);
    indexData.put("shasum", sha256Hash);

    // Add signing_keys so Terraform clients can verify provider signatures
    try {
      // Any signing failure is swallowed, so index.json is still served, only without
      // "signing_keys". addSigningKeys writes to the map only as its last step, so a partial
      // failure leaves indexData unchanged.
      addSigningKeys(context, baseUrl, indexData);
    } catch (Exception e) {
      log.warn("Failed to retrieve signing keys for provider metadata: {}", e.getMessage(), e);
      // Don't fail the request, but log the warning
    }

    String jsonContent = OBJECT_MAPPER.writeValueAsString(indexData);

    return HttpResponses.ok(new StringPayload(jsonContent, "application/json"));
  }

  /**
   * Adds GPG signing keys to the provider metadata.
   * This enables Terraform clients to verify provider signatures.
   *
   * @param context the request context
   * @param baseUrl the repository base URL
   * @param indexData the metadata map to add signing_keys to
   * @throws IOException if signing facet is not available or public key cannot be retrieved
   */
  private void addSigningKeys(final Context context, final String baseUrl, final Map<String, Object> indexData) throws IOException {
    // A repository without the signing facet fails here. The caller only logs this failure.
    TerraformSigningFacet signingFacet = context.getRepository()
        .optionalFacet(TerraformSigningFacet.class)
        .orElseThrow(() -> new IOException(
            "GPG signing is mandatory but signing facet is not configured for repository: " +
            context.getRepository().getName()));

    // A facet that is present but disabled is treated the same as one that is absent.
    if (!signingFacet.isSigningEnabled()) {
      throw new IOException(
          "GPG signing is mandatory but not enabled for repository: " +
          context.getRepository().getName());
    }

    // Get public key
    String publicKeyArmored;
    try (InputStream publicKeyStream = signingFacet.getPublicKey().openInputStream()) {
      publicKeyArmored = new String(publicKeyStream.readAllBytes(), StandardCharsets.UTF_8);
    }

    // Get key ID for metadata
    String keyId = signingFacet.getKeyId();

    // Build gpg_public_keys array
    Map<String, Object> gpgPublicKey = new LinkedHashMap<>();
    gpgPublicKey.put("key_id", keyId);
    gpgPublicKey.put("ascii_armor", publicKeyArmored);
    gpgPublicKey.put("trust_signature", "");
    gpgPublicKey.put("source", context.getRepository().getName());
    // source_url is the server base URL, not the repository URL.
    gpgPublicKey.put("source_url", baseUrl);

    // Build signing_keys structure
    Map<String, Object> signingKeys = new LinkedHashMap<>();
    signingKeys.put("gpg_public_keys", List.of(gpgPublicKey));

    // This is the only write to indexData in this method, so any earlier exception leaves the map
    // as the caller built it.
    indexData.put("signing_keys", signingKeys);
    log.debug("Successfully added GPG signing keys to index.json (key_id: {})", keyId);
  }

}
