package com.telralix.nexus.repository.terraform.internal.proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.analytics.TerraformAnalyticsService;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.git.provider.GitDownloadUrlProvider;
import com.telralix.nexus.repository.terraform.internal.security.TerraformUrlAuthenticationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.ETagHeaderUtils;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.HttpEntityPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Proxy facet for Terraform repositories that handles caching and proxying to upstream Terraform registries.
 */
@Component
@Scope("prototype")
public class TerraformProxyFacet
        extends ContentProxyFacetSupport {

  private static final Logger log = LoggerFactory.getLogger(TerraformProxyFacet.class);

  private final String HEADER_FOR_TERRAFORM_GET = "X-Terraform-Get";

  private final String DOWNLOAD_WITH_SLASH = "/download";

  // Attribute key for custom upstream URL
  private static final String CUSTOM_UPSTREAM_URL = "terraform.custom.upstream.url";

  private final TerraformProxyUtils terraformProxyUtils;

  private final GitDownloadUrlProvider gitDownloadUrlProvider;

  @Nullable
  private TerraformAnalyticsService analyticsService;

  /**
   * Both collaborators are required, and a null fails at construction.
   */
  public TerraformProxyFacet(final TerraformProxyUtils terraformProxyUtils,
                             final GitDownloadUrlProvider gitDownloadUrlProvider) {
    this.terraformProxyUtils = Preconditions.checkNotNull(terraformProxyUtils);
    this.gitDownloadUrlProvider = Preconditions.checkNotNull(gitDownloadUrlProvider);
  }

  /**
   * Sets the analytics service for counting read_requests and downloads.
   * This is optional and may be null if the service is not available.
   */
  @Autowired(required = false)
  public void setAnalyticsService(@Nullable final TerraformAnalyticsService analyticsService) {
    this.analyticsService = analyticsService;
  }

  /**
   * A non-blank token from the repository's HttpClientFacet is sent under the Basic scheme exactly
   * as stored. No encoding happens in this method. A missing or blank token leaves the request
   * unchanged.
   */
  @Override
  protected HttpResponse execute(
          final Context context,
          final HttpClient client,
          final HttpRequestBase request) throws IOException {

    // Get bearer token from HttpClientFacet if available
    String bearerToken = Optional.ofNullable(getRepository())
            .map(repo -> repo.facet(HttpClientFacet.class))
            .map(HttpClientFacet::getBearerToken)
            .orElse(null);

    // Only add authorization header if bearer token is configured
    if (Objects.nonNull(bearerToken) && StringUtils.isNotBlank(bearerToken)) {
      request.setHeader("Authorization", "Basic " + bearerToken);
      log.debug("Converted Bearer token to Basic authentication for upstream request");
    }

    return super.execute(context, client, request);
  }

  /**
   * Every lookup counts as a read request, including misses. Only package kinds also count as a
   * download, and only on a hit. fetchProviderMetadata and fetchModuleMetadata call this method as
   * well, so those fetches add a read request of their own.
   */
  @Override
  protected Content getCachedContent(Context context) throws IOException {
    String assetPath = getAssetPath(context);
    AssetKind assetKind = getAssetKind(context);

    recordReadRequest();

    Content cachedContent;
    if (assetKind == AssetKind.PROVIDER_PACKAGE || assetKind == AssetKind.MODULE_PACKAGE) {
      cachedContent = getCachedAsset(assetPath);
      if (cachedContent != null) {
        recordDownload();
      }
    } else if (assetKind == AssetKind.PROVIDER_METADATA) {
      // Provider metadata is cached with URLs rewritten
      cachedContent = getCachedAsset(assetPath);
    } else if (assetKind == AssetKind.MODULE_VERSIONS) {
      cachedContent = getCachedAsset(assetPath);
    } else {
      cachedContent = getCachedAsset(assetPath);
    }

    return cachedContent;
  }

  /**
   * Strips the encrypted token from the request path before forwarding to upstream.
   * The token is used by TokenMatcher for routing; upstream registries don't know it.
   * 
   * Pattern: /{modules|providers}/{token}/...
   * Result:  /{modules|providers}/...
   * 
   * @param requestPath The original request path with token
   * @return The path without the token
   */
  private String stripTokenFromPath(String requestPath) {
    // The token segment follows /modules/ or /providers/ and either contains '=' or '.'
    // or is a run of at least 16 word characters
    String cleaned = requestPath.replaceFirst(
        "/(modules|providers)/([A-Za-z0-9_]+[=\\.][A-Za-z0-9_\\.=]*|[A-Za-z0-9_]{16,})/",
        "/$1/"
    );
    // Only the first segment directly after /modules/ or /providers/ is removed. For example,
    // "/modules/abc.def/ns/name" becomes "/modules/ns/name". Paths with no matching segment come
    // back unchanged. Any segment in that position that fits the pattern is removed, whether or
    // not it was issued as a token.
    log.debug("stripTokenFromPath: {} -> {}", requestPath, cleaned);
    return cleaned;
  }

  /**
   * Packages count as a download here as well, so each package is counted once per cache hit or
   * once per store. Versions documents are stored as application/json whatever content type the
   * upstream sent.
   */
  @Override
  protected Content store(Context context, Content content) throws IOException {
    String assetPath = getAssetPath(context);
    AssetKind assetKind = getAssetKind(context);

    log.debug("Terraform proxy: Storing content from upstream for path: {}, assetKind: {}",
        TerraformUrlAuthenticationHelper.sanitizeToken(assetPath), assetKind);

    if (assetKind == AssetKind.PROVIDER_PACKAGE || assetKind == AssetKind.MODULE_PACKAGE) {
      recordDownload();
    }

    if (assetKind == AssetKind.PROVIDER_VERSIONS || assetKind == AssetKind.MODULE_VERSIONS) {
      Content jsonContent = wrapWithContentType(content, "application/json");
      return putAsset(assetPath, jsonContent, assetKind);
    }

    return putAsset(assetPath, content, assetKind);
  }

  /**
   * Precedence: the CUSTOM_UPSTREAM_URL attribute wins, and the fetchProvider* and
   * fetchModulePackage methods set it only for the duration of one super.fetch call. Otherwise the
   * path is made relative to the remote URL. It has no leading slash so that resolving against a
   * base ending in "/" appends to it instead of replacing the base path.
   */
  @Override
  protected String getUrl(@Nonnull Context context) {
    // Check if there's a custom upstream URL set (for metadata chains, etc.)
    String customUrl = context.getAttributes().get(CUSTOM_UPSTREAM_URL, String.class);
    if (customUrl != null) {
      log.debug("Terraform proxy: Using custom upstream URL: {}", customUrl);
      return customUrl;
    }
    
    // Get or compute the cleaned path (with token stripped) for upstream request
    String cleanedPath = context.getAttributes().get("cleanedPath", String.class);
    
    // The stripped path is computed once per context and cached in the "cleanedPath" attribute.
    // getAssetPath reads the same attribute, so the upstream URL and the storage path agree.
    if (cleanedPath == null) {
      String requestPath = context.getRequest().getPath();
      
      // Strip encrypted token if present (for modules and providers)
      cleanedPath = stripTokenFromPath(requestPath);
      
      // Store cleaned path for reuse in getAssetPath()
      context.getAttributes().set("cleanedPath", cleanedPath);
      
      log.debug("Stripped token from path: {} -> {}", requestPath, cleanedPath);
    }
    
    // Remove repository name from path to get relative path
    // Example: /repository/terraform-proxy/modules/... -> /modules/...
    String repositoryName = getRepository().getName();
    String repositoryPrefix = "/repository/" + repositoryName + "/";
    
    // Remove the leading slash since the base URL already ends with /
    // Example: /modules/... -> modules/...
    String url;
    // For example, with repository "terraform-proxy",
    // "/repository/terraform-proxy/modules/ns/name/aws/1.0/download" becomes
    // "modules/ns/name/aws/1.0/download".
    if (cleanedPath != null && cleanedPath.startsWith(repositoryPrefix)) {
      url = cleanedPath.substring(repositoryPrefix.length());
    } else if (cleanedPath != null) {
      // If path doesn't have repository prefix, just strip leading slash
      url = cleanedPath.substring(1);
    } else {
      url = context.getRequest().getPath().substring(1);
    }
    
    log.debug("Terraform proxy: Constructed upstream URL: {}", 
        TerraformUrlAuthenticationHelper.sanitizeToken(url));
    return url;
  }

  /**
   * Metadata and package kinds use the custom paths below, and these ignore stale. All other kinds
   * use the default proxy fetch.
   */
  @Override
  protected Content fetch(final Context context, final Content stale) throws IOException {
    AssetKind assetKind = getAssetKind(context);

    if (assetKind == AssetKind.PROVIDER_METADATA) {
      return fetchProviderMetadata(context);
    } else if (assetKind == AssetKind.MODULE_METADATA) {
      return fetchModuleMetadata(context);
    } else if (assetKind == AssetKind.PROVIDER_PACKAGE) {
      return fetchProviderPackage(context);
    } else if (assetKind == AssetKind.PROVIDER_SHA256 || assetKind == AssetKind.PROVIDER_SHA256_SIG) {
      return fetchProviderShasums(context, assetKind);
    } else if (assetKind == AssetKind.MODULE_PACKAGE) {
      return fetchModulePackage(context);
    }
    return super.fetch(context, stale);
  }

  /**
   * Downloads provider metadata and rewrites download_url to point directly to upstream.
   * Stores the modified metadata in cache.
   * Also downloads the actual provider package.
   *
   * @param context request context
   * @return Content with modified metadata (downloadUrl points directly to upstream)
   * @throws IOException if download or parsing fails
   */
  private Content fetchProviderMetadata(Context context) throws IOException {
    // Check cache first
    Content cached = getCachedContent(context);
    if (cached != null) {
      log.debug("Terraform proxy: Returning cached provider metadata");
      return cached;
    }

    // Fetch from upstream
    String url = getUrl(context);
    URI remoteUrl = getConfiguration().getRemoteURL().resolve(url);

    log.debug("Terraform proxy: Fetching provider metadata from: {}", remoteUrl);

    // The payload is closed when the block exits. A null payload means no upstream answer, and
    // null is returned as not found.
    try (Payload payload = getPayload(getRepository(), remoteUrl)) {
      if (payload == null) {
        log.warn("Terraform proxy: No metadata response from: {}", remoteUrl);
        return null;
      }

      // Parse metadata using utility service
      JsonNode metadataJson = terraformProxyUtils.parseProviderMetadata(payload);

      // Extract download URL
      Optional<URI> downloadUrlOpt = terraformProxyUtils.extractDownloadUrl(metadataJson);
      // Without a download URL, nothing is cached.
      if (downloadUrlOpt.isEmpty()) {
        return null;
      }

      // Extract real filename from download URL using utility service
      String realFilename = terraformProxyUtils.extractFilenameFromUri(downloadUrlOpt.get());
      log.info("Terraform proxy: Extracted filename: {}", realFilename);

      // Extract shasums URLs using utility service
      Optional<URI> shasumsUrlOpt = terraformProxyUtils.extractSha256SumsUrl(metadataJson);
      Optional<URI> shasumsSignatureUrlOpt = terraformProxyUtils.extractSha256SumsSignatureUrl(metadataJson);

      // Create modified metadata JSON and store it in cache
      JsonNode modifiedMetadata = metadataJson.deepCopy();
      // Metadata is stored before the proactive downloads, so a failed or slow download still
      // leaves the rewritten metadata cached.
      createAndStoreModifiedMetadata(context, modifiedMetadata, realFilename, 
          downloadUrlOpt.get(), shasumsUrlOpt.orElse(null), shasumsSignatureUrlOpt.orElse(null));

      // Proactively download provider package and other files with timeout protection
      proactivelyDownloadProviderFilesWithTimeout(context, downloadUrlOpt.get(), shasumsUrlOpt, shasumsSignatureUrlOpt, 300000L);

      // Return the stored metadata
      String assetPath = getAssetPath(context);
      // The result is re-read from storage, so the caller gets the persisted copy with its stored
      // attributes.
      return getAsset(assetPath);
    }
  }

  /**
   * Proactively downloads provider package and related files with timeout protection.
   * 
   * @param context request context
   * @param downloadUri provider package download URI
   * @param shasumsUri SHA256SUMS file URI (optional)
   * @param shasumsSignatureUri SHA256SUMS signature file URI (optional)
   * @param timeoutMs timeout in milliseconds
   */
  private void proactivelyDownloadProviderFilesWithTimeout(
          Context context,
          URI downloadUri,
          Optional<URI> shasumsUri,
          Optional<URI> shasumsSignatureUri,
          long timeoutMs) {
    // The time budget is checked only before each of the three downloads. A download already
    // running is not interrupted, so the total can exceed timeoutMs. fetchProviderMetadata passes
    // 300000 ms, which is five minutes.
    final long startTime = System.currentTimeMillis();
    
    try {
      // Get the request path for storing assets
      String requestPath = context.getRequest().getPath();
      // metadataDir is the token-stripped request path itself, so each file is stored one level
      // below it as metadataDir + "/" + filename. The repository prefix is kept, as it is in
      // getAssetPath.
      String cleanedPath = stripTokenFromPath(requestPath);
      String metadataDir = cleanedPath; // For providers, metadata is in the same directory
      
      // Download provider package
      if (System.currentTimeMillis() - startTime < timeoutMs) {
        downloadProviderFile(context, downloadUri, metadataDir, AssetKind.PROVIDER_PACKAGE, "provider package");
      }
      
      // Download SHA256SUMS file if available
      if (shasumsUri.isPresent() && System.currentTimeMillis() - startTime < timeoutMs) {
        downloadProviderFile(context, shasumsUri.get(), metadataDir, AssetKind.PROVIDER_SHA256, "SHA256SUMS");
      }
      
      // Download SHA256SUMS signature file if available
      if (shasumsSignatureUri.isPresent() && System.currentTimeMillis() - startTime < timeoutMs) {
        downloadProviderFile(context, shasumsSignatureUri.get(), metadataDir, AssetKind.PROVIDER_SHA256_SIG, "SHA256SUMS signature");
      }
      
      long elapsedTime = System.currentTimeMillis() - startTime;
      log.info("Terraform proxy: Proactive download completed in {}ms", elapsedTime);
      
    } catch (Exception e) {
      // Every failure is only logged. Metadata is already stored at this point, and each file can
      // still be fetched on its own request.
      long elapsedTime = System.currentTimeMillis() - startTime;
      log.warn("Terraform proxy: Proactive download failed after {}ms, files will be fetched on-demand. Error: {}", 
          elapsedTime, e.getMessage());
      // Don't throw exception - metadata is already cached, individual files can be fetched on-demand
    }
  }

  /**
   * Downloads a single provider file and stores it in cache.
   * 
   * @param context request context
   * @param downloadUri file download URI
   * @param metadataDir metadata directory path
   * @param assetKind asset kind for the file
   * @param fileType file type description for logging
   */
  private void downloadProviderFile(
          Context context,
          URI downloadUri,
          String metadataDir,
          AssetKind assetKind,
          String fileType) throws Exception {
    
    // Extract filename from URI
    String filename = terraformProxyUtils.extractFilenameFromUri(downloadUri);
    String filePath = metadataDir + "/" + filename;
    
    // Check if already cached
    Content existing = getAsset(filePath);
    // A file already cached is left as is and is not refreshed from upstream.
    if (existing != null) {
      log.debug("Terraform proxy: {} already cached at: {}", fileType, filePath);
      return;
    }
    
    log.info("Terraform proxy: Proactively downloading {} from: {}", fileType, downloadUri);
    
    // Download and cache
    try (Payload payload = getPayload(getRepository(), downloadUri)) {
      // A null payload is skipped silently, so the outer method still reports completion.
      if (payload != null) {
        Content content = new Content(payload);
        
        // Set HTTP cache attributes
        CacheInfo cacheInfo = getCacheController(context).current();
        // CacheInfo comes from the controller for the context's AssetKind, which is provider
        // metadata here, not from the controller for the file's assetKind.
        content.getAttributes().set(CacheInfo.class, cacheInfo);
        
        // Extract and set cache headers from HTTP response
        extractAndSetCacheHeaders(content, payload);
        
        // Store in cache
        putAsset(filePath, content, assetKind);
        
        log.info("Terraform proxy: Successfully cached {} at: {}", fileType, filePath);
      }
    }
  }

  /**
   * Stores the metadata under PROVIDER_METADATA at this context's asset path. The URLs passed in
   * are the upstream ones, and absent shasums URLs are passed on as null.
   */
  private Content createAndStoreModifiedMetadata(
          Context context, 
          JsonNode metadataJson, 
          String filename, 
          URI remoteUrl,
          @Nullable URI sha256SumsRemoteUrl,
          @Nullable URI sha256SumsSignatureRemoteUrl) throws IOException {
    String assetPath = getAssetPath(context);

    // Create modified metadata JSON using utility service
    String originalDownloadUrl = remoteUrl.toString();
    String originalSha256SumsUrl = sha256SumsRemoteUrl != null ? sha256SumsRemoteUrl.toString() : null;
    String originalSha256SumsSignatureUrl = sha256SumsSignatureRemoteUrl != null ? sha256SumsSignatureRemoteUrl.toString() : null;
    
    BytesPayload jsonPayload = terraformProxyUtils.createModifiedMetadata(
        metadataJson, originalDownloadUrl, originalSha256SumsUrl, originalSha256SumsSignatureUrl);
    Content jsonContent = new Content(jsonPayload);

    // Set CacheInfo
    CacheInfo cacheInfo = getCacheController(context).current();
    jsonContent.getAttributes().set(CacheInfo.class, cacheInfo);

    // Store in cache
    return putAsset(assetPath, jsonContent, AssetKind.PROVIDER_METADATA);
  }

  /**
   * Fetches module metadata from upstream and parses downloadable URL from response header.
   *
   * @param context request context with AssetKind.MODULE_METADATA
   * @return Content with modified metadata or null if not found
   * @throws IOException if download or parsing fails
   */
  private Content fetchModuleMetadata(Context context) throws IOException {
    // Check cache first
    Content cached = getCachedContent(context);
    if (cached != null) {
      log.debug("Terraform proxy: Returning cached module metadata");
      return cached;
    }

    String filename = terraformProxyUtils.buildTerraformFilename(context);
    if (filename == null) {
      log.warn("Terraform proxy: Could not build module filename from context");
      return null;
    }

    String binaryPath = terraformProxyUtils.constructModuleBinaryPath(context.getRequest().getPath(), filename);
    Content binary = getAsset(binaryPath);
    URI downloadableUrl = null;
    HttpResponse upstreamResponse = null;

    if (binary == null) {
      // Fetch from upstream through existing participation chain
      Content fetchedContent = super.fetch(context, null);
      HttpResponse response = context.getAttribute("request.http_response", HttpResponse.class);
      StatusLine statusLine = response != null ? response.getStatusLine() : null;

      // Handle HTTP 204: Parse X-Terraform-Get header
      if (fetchedContent == null && statusLine != null && statusLine.getStatusCode() == 204) {
        downloadableUrl = readDownloadableUrlFromResponseHeader(response);
        upstreamResponse = response;
      }
    } else {
      log.debug("Terraform proxy: Module binary already cached at: {}", binaryPath);
    }

    // Create and store metadata JSON
    return createAndStoreModuleMetadataResponse(context, filename, downloadableUrl, upstreamResponse);
  }

  /**
   * Reads the downloadable URL from the X-Terraform-Get response header.
   *
   * @param response HTTP response
   * @return downloadable URI or null
   */
  protected URI readDownloadableUrlFromResponseHeader(final HttpResponse response) {
    // This method returns null when the header is missing, the URI is invalid, or the provider
    // strategy fails.
    log.debug("Reading downloadable URL from response header...");

    return extractDownloadableHeader(response)
        .flatMap(this::parseAndBuildDownloadUrl)
        .orElse(null);
  }

  private Optional<String> extractDownloadableHeader(final HttpResponse response) {
    Header[] downloadableHeaders = response.getHeaders(HEADER_FOR_TERRAFORM_GET);

    // Only the first X-Terraform-Get header is used. None at all yields empty, and then no
    // metadata is stored.
    if (downloadableHeaders.length == 0) {
      log.error("{}:: URL not found", HEADER_FOR_TERRAFORM_GET);
      return Optional.empty();
    }

    String gitRepositoryUri = downloadableHeaders[0].getValue();
    log.debug("{}:: downloadable URL: {}", HEADER_FOR_TERRAFORM_GET, gitRepositoryUri);

    return Optional.of(gitRepositoryUri);
  }

  /**
   * Both a malformed URI and any failure in the git provider yield empty, so the header problem is
   * logged and not thrown.
   */
  private Optional<URI> parseAndBuildDownloadUrl(final String gitRepositoryUri) {
    try {
      URI uri = new URI(gitRepositoryUri);
      return Optional.of(buildGitDownloadUrl(uri));
    } catch (URISyntaxException e) {
      log.error("Invalid {} URL: {}", HEADER_FOR_TERRAFORM_GET, gitRepositoryUri, e);
      return Optional.empty();
    } catch (Exception e) {
      log.error("Failed to build download URL from {}: {}", HEADER_FOR_TERRAFORM_GET, gitRepositoryUri, e);
      return Optional.empty();
    }
  }

  /**
   * Builds a git download URL from a repository URI using the appropriate provider strategy.
   *
   * @param gitRepositoryUri the git repository URI
   * @return the download URI
   * @throws Exception if the provider strategy fails
   */
  protected URI buildGitDownloadUrl(final URI gitRepositoryUri) throws Exception {
    return gitDownloadUrlProvider.buildDownloadURI(gitRepositoryUri);
  }

  /**
   * Gets metadata from cache or fetches it from upstream if not cached.
   * Priority: 1) Cached asset, 2) Fetch from upstream using super.fetch()
   *
   * @param context    request context
   * @param metadataPath path to metadata file (e.g., index.json or download.json)
   * @return Content of metadata
   * @throws IOException if metadata cannot be retrieved
   */
  private Content getOrFetchMetadata(Context context, String metadataPath) throws IOException {
    // Try cache first
    Content metadata = getAsset(metadataPath);
    
    if (metadata == null) {
      log.info("Terraform proxy: Metadata not found in cache, fetching from upstream: {}", metadataPath);
      
      // For module metadata, the cached path has .json extension but upstream needs original path
      // e.g., cache: /terraform-proxy/.../download.json, upstream: /terraform-proxy/.../download
      String upstreamPath = metadataPath;
      // The cache key ends in "/download.json", while the upstream endpoint has no extension.
      // String.replace changes every occurrence, so for example ".../1.0/download.json" becomes
      // ".../1.0/download".
      if (metadataPath.endsWith("/download.json")) {
        upstreamPath = metadataPath.replace("/download.json", "/download");
        log.debug("Adjusted module metadata path for upstream: {} -> {}", metadataPath, upstreamPath);
      }
      
      // Create a new request for the metadata using the upstream path
      Request metadataRequest = new Request.Builder()
              .copy(context.getRequest())
              .path(upstreamPath)
              .build();
      
      // Create new context for metadata fetch
      Context metadataContext = new Context(getRepository(), metadataRequest);
      
      // Get the correct AssetKind for this metadata path from the central lookup map
      AssetKind metadataAssetKind = AssetKind.getAssetKindByPath(metadataPath);
      
      // Fallback: if not found in the lookup map, derive it from the path suffix
      if (metadataAssetKind == null) {
        if (metadataPath.endsWith("/download.json") || metadataPath.endsWith("/download")) {
          metadataAssetKind = AssetKind.MODULE_METADATA;
        } else if (metadataPath.endsWith("/index.json")) {
          // Provider "All Package Metadatas" endpoint uses /index.json suffix
          metadataAssetKind = AssetKind.PROVIDER_INDEX;
        } else {
          log.warn("Unable to determine AssetKind for metadata path: {}, using MODULE_METADATA as fallback", metadataPath);
          metadataAssetKind = AssetKind.MODULE_METADATA;
        }
      }
      
      // The AssetKind must be set before super.fetch, because getAssetPath and getCacheController
      // require it on the new context.
      metadataContext.getAttributes().set(AssetKind.class, metadataAssetKind);
      
      log.debug("Set AssetKind for metadata context: {} for path: {}", metadataAssetKind, metadataPath);
      
      // Use super to avoid recursion
      metadata = super.fetch(metadataContext, null);
      
      // A miss here is raised as an IOException, unlike the fetch methods, which return null for
      // missing fields.
      if (metadata == null) {
        log.error("Terraform proxy: Failed to fetch metadata from upstream: {}", metadataPath);
        throw new IOException("Metadata not available: " + metadataPath);
      }
      
      log.info("Terraform proxy: Successfully fetched metadata from upstream");
    }
    
    return metadata;
  }

  /**
   * Fetches provider package from upstream via download_url and returns it directly.
   * Downloads from upstream directly, streaming through to Terraform Client.
   * Nexus will cache the package for offline scenarios while proxying from upstream.
   *
   * @param context request context
   * @return Content with provider package binary
   * @throws IOException if metadata not found, parse error, or download fails
   */
  private Content fetchProviderPackage(Context context) throws IOException {
    // Get metadata file path (cached with URLs rewritten to point to Upstream)
    String requestPath = context.getRequest().getPath();
    String cleanedPath = stripTokenFromPath(requestPath);
    // For example, ".../1.0/download/os/arch/file.zip" gives
    // ".../1.0/download/os/arch/index.json". A path with no "/" would make substring throw.
    int lastSlash = cleanedPath.lastIndexOf('/');
    String metadataPath = cleanedPath.substring(0, lastSlash) + "/index.json";

    log.debug("Terraform proxy: Looking up cached metadata at: {}", metadataPath);
    
    // Get metadata from cache or upstream
    Content metadata = getOrFetchMetadata(context, metadataPath);

    // Parse metadata to extract download_url (points directly to Upstream)
    try (InputStream inputStream = metadata.openInputStream()) {
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode jsonNode = objectMapper.readTree(inputStream);

      // Provider metadata uses the field "download_url", with an underscore. Module metadata uses
      // "download-url", with a hyphen.
      JsonNode downloadUrlNode = jsonNode.get("download_url");
      if (downloadUrlNode == null || downloadUrlNode.isNull()) {
        log.warn("Terraform proxy: No download_url found in metadata at: {}", metadataPath);
        return null;
      }

      String realDownloadUrl = downloadUrlNode.asText();
      log.info("Terraform proxy: Fetching provider package from: {}", realDownloadUrl);

      // Set the real download URL in context so getUrl() uses it
      context.getAttributes().set(CUSTOM_UPSTREAM_URL, realDownloadUrl);
      try {
        // Fetch from Upstream via download_url (with caching for offline scenarios)
        // super.fetch() will use getUrl() which returns the custom URL
        return super.fetch(context, null);
      } finally {
        // Always clean up the custom URL attribute
        context.getAttributes().remove(CUSTOM_UPSTREAM_URL);
      }

    } catch (Exception e) {
      // Failures inside this block, including IOExceptions, are wrapped in a new IOException. A
      // failure in getOrFetchMetadata above propagates unwrapped.
      log.error("Terraform proxy: Failed to fetch provider package", e);
      throw new IOException("Failed to fetch provider package: " + e.getMessage(), e);
    }
  }

  /**
   * Fetches provider SHA256SUMS or SHA256SUMS signature file from upstream and returns it directly.
   * Downloads from upstream directly, streaming through to Terraform Client.
   * Nexus will cache the file for offline scenarios while proxying from upstream.
   *
   * @param context request context
   * @param assetKind PROVIDER_SHA256 or PROVIDER_SHA256_SIG
   * @return Content with SHA256SUMS file or signature, or null if it cannot be fetched
   * @throws IOException if metadata cannot be retrieved
   */
  private Content fetchProviderShasums(Context context, AssetKind assetKind) throws IOException {
    // Get metadata file path (cached with URLs rewritten to point to Upstream)
    String requestPath = context.getRequest().getPath();
    String cleanedPath = stripTokenFromPath(requestPath);
    int lastSlash = cleanedPath.lastIndexOf('/');
    String metadataPath = cleanedPath.substring(0, lastSlash) + "/index.json";

    log.debug("Terraform proxy: Looking up cached metadata at: {} for shasums file", metadataPath);
    
    // Get metadata from cache or upstream
    Content metadata = getOrFetchMetadata(context, metadataPath);

    // Parse metadata to extract shasums_url or shasums_signature_url (points directly to Upstream)
    try (InputStream inputStream = metadata.openInputStream()) {
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode jsonNode = objectMapper.readTree(inputStream);

      // Any kind other than PROVIDER_SHA256 maps to the signature field.
      String fieldName = (assetKind == AssetKind.PROVIDER_SHA256) 
          ? "shasums_url" 
          : "shasums_signature_url";
      
      JsonNode urlNode = jsonNode.get(fieldName);
      if (urlNode == null || urlNode.isNull()) {
        log.warn("Terraform proxy: No {} found in metadata at: {}", fieldName, metadataPath);
        return null;
      }

      String realUrl = urlNode.asText();
      log.info("Terraform proxy: Fetching {} from: {}", fieldName, realUrl);

      // Set the real URL in context so getUrl() uses it
      context.getAttributes().set(CUSTOM_UPSTREAM_URL, realUrl);
      try {
        // Fetch from Upstream via real URL (with caching for offline scenarios)
        // super.fetch() will use getUrl() which returns the custom URL
        return super.fetch(context, null);
      } finally {
        // Always clean up the custom URL attribute
        context.getAttributes().remove(CUSTOM_UPSTREAM_URL);
      }

    } catch (Exception e) {
      // Failures in this block return null instead of throwing, unlike fetchProviderPackage. A
      // metadata failure above still throws.
      log.error("Terraform proxy: Failed to fetch provider shasums file", e);
      return null; // Return null if file not available (non-critical)
    }
  }

  /**
   * Fetches module package from upstream via download-url and returns it directly.
   * Downloads from upstream directly, streaming through to Terraform Client.
   * Nexus will cache the package for offline scenarios while proxying from upstream.
   *
   * @param context request context
   * @return Content with module package binary, or null if it cannot be fetched
   * @throws IOException if module metadata cannot be fetched
   */
  private Content fetchModulePackage(Context context) throws IOException {
    // Get metadata file path (cached with real upstream URLs)
    String requestPath = context.getRequest().getPath();
    String cleanedPath = stripTokenFromPath(requestPath);
    int lastSlash = cleanedPath.lastIndexOf('/');
    // For example, ".../ns/name/aws/1.0/pkg.zip" gives ".../ns/name/aws/1.0/download.json" as the
    // metadata key.
    String pathWithoutFilename = cleanedPath.substring(0, lastSlash);
    String metadataPath = pathWithoutFilename + "/download.json";

    log.debug("Terraform proxy: Looking up cached metadata at: {}", metadataPath);
    
    // Try to get metadata from cache
    Content metadata = getAsset(metadataPath);
    
    if (metadata == null) {
      // Metadata not cached yet - fetch it using existing method
      // For module packages, we need the download.json path (without .json extension)
      String downloadPath = pathWithoutFilename + "/download";
      Request metadataRequest = new Request.Builder()
              .copy(context.getRequest())
              .path(downloadPath)
              .build();
      
      Context metadataContext = new Context(getRepository(), metadataRequest);
      metadataContext.getAttributes().set(AssetKind.class, AssetKind.MODULE_METADATA);
      
      // Copy TokenMatcher state to preserve group/package/version
      TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
      if (state != null) {
        metadataContext.getAttributes().set(TokenMatcher.State.class, state);
      }
      
      // Set cleanedPath to prevent double-stripping of the token
      metadataContext.getAttributes().set("cleanedPath", downloadPath);
      log.debug("Set cleanedPath in metadata context to prevent double-stripping: {}", downloadPath);
      
      // Fetch metadata directly (we already have the context set up correctly)
      metadata = fetchModuleMetadata(metadataContext);
      
      if (metadata == null) {
        log.error("Terraform proxy: Failed to fetch module metadata from: {}", downloadPath);
        throw new IOException("Module metadata not available: " + downloadPath);
      }
    }

    // Parse metadata to extract download-url
    try (InputStream inputStream = metadata.openInputStream()) {
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode jsonNode = objectMapper.readTree(inputStream);

      JsonNode downloadUrlNode = jsonNode.get("download-url");
      if (downloadUrlNode == null || downloadUrlNode.isNull()) {
        log.warn("Terraform proxy: No download-url found in metadata at: {}", metadataPath);
        return null;
      }

      String downloadUrl = downloadUrlNode.asText();
      log.info("Terraform proxy: Fetching module package from: {}", downloadUrl);

      // Set the download URL in context so getUrl() uses it
      context.getAttributes().set(CUSTOM_UPSTREAM_URL, downloadUrl);
      try {
        // Fetch from Upstream via download-url (with caching for offline scenarios)
        // super.fetch() will use getUrl() which returns the custom URL
        Content content = super.fetch(context, null);

        // Set last_modified from metadata if not already set
        if (content != null && content.getAttributes().get("last_modified", DateTime.class) == null) {
          DateTime metadataLastModified = metadata.getAttributes().get("last_modified", DateTime.class);
          if (metadataLastModified != null) {
            content.getAttributes().set("last_modified", metadataLastModified);
            log.debug("Terraform proxy: Copied last_modified from metadata to module package: {}",
                metadataLastModified);
          }
        }

        return content;
      } finally {
        // Always clean up the custom URL attribute
        context.getAttributes().remove(CUSTOM_UPSTREAM_URL);
      }

    } catch (Exception e) {
      // Every failure, including a missing download-url, ends in null.
      log.error("Terraform proxy: Failed to fetch module package", e);
      return null;
    }
  }

  private Content createAndStoreModuleMetadataResponse(Context context,
                                                        String filename,
                                                        URI downloadableUrl,
                                                        @Nullable HttpResponse upstreamResponse)
      throws IOException {
    String assetPath = getAssetPath(context);

    // Get the original X-Terraform-Get URL
    String downloadUrl = downloadableUrl != null ? downloadableUrl.toString() : null;

    // Without a download URL, nothing is stored and null is returned. The fetch path then treats
    // that as not found.
    if (downloadUrl == null || downloadUrl.isEmpty()) {
      log.warn("No download URL available for module metadata at path: {}", 
          TerraformUrlAuthenticationHelper.sanitizeToken(assetPath));
      return null;
    }

    // Always store original X-Terraform-Get URL in metadata
    log.debug("Storing module metadata with original X-Terraform-Get URL: {}", downloadUrl);

    byte[] jsonBytes = terraformProxyUtils.createModuleMetadataJson(downloadUrl);
    BytesPayload metadataPayload = new BytesPayload(jsonBytes, "application/json");
    Content metadataContent = new Content(metadataPayload);

    // Wrap with JsonContentWrapper to ensure correct content-type
    Content jsonContent = wrapWithContentType(metadataContent, "application/json");

    // Set CacheInfo
    CacheInfo cacheInfo = getCacheController(context).current();
    jsonContent.getAttributes().set(CacheInfo.class, cacheInfo);

    // Set cache validation headers (ETag and Last-Modified) from upstream response if available
    if (upstreamResponse != null) {
      Header etagHeader = upstreamResponse.getLastHeader("ETag");
      if (etagHeader != null) {
        String etag = ETagHeaderUtils.extract(etagHeader.getValue());
        jsonContent.getAttributes().set("etag", etag);
        log.debug("Terraform proxy: Extracted and set etag from module metadata response: {}", etag);
      }
      
      Header lastModifiedHeader = upstreamResponse.getLastHeader("Last-Modified");
      if (lastModifiedHeader != null) {
        // DateUtils.parseDate returns null for a value it cannot parse, so getTime throws. The
        // catch below turns that into a skipped attribute.
        try {
          DateTime lastModified = new DateTime(
              org.apache.http.client.utils.DateUtils.parseDate(lastModifiedHeader.getValue()).getTime()
          );
          jsonContent.getAttributes().set("last_modified", lastModified);
          log.debug("Terraform proxy: Extracted and set last_modified from module metadata response: {}", lastModified);
        } catch (Exception e) {
          log.warn("Terraform proxy: Could not parse Last-Modified date '{}' from module metadata response",
              lastModifiedHeader.getValue());
        }
      }
    }

    // Store metadata in cache
    return putAsset(assetPath, jsonContent, AssetKind.MODULE_METADATA);
  }

  /**
   * Content is returned even without CacheInfo. This method only logs the missing CacheInfo and
   * does not check freshness.
   */
  private Content getCachedAsset(String assetPath) throws IOException {
    Content content = getAsset(assetPath);
    if (content != null && content.getAttributes() != null) {
      CacheInfo cacheInfo = content.getAttributes().get(CacheInfo.class);
      if (cacheInfo == null) {
        log.warn("Terraform proxy: Retrieved asset at path: {} but CacheInfo is missing. Content will be treated as stale.",
                TerraformUrlAuthenticationHelper.sanitizeToken(assetPath));
      } else {
        log.debug("Terraform proxy: Retrieved asset at path: {} with CacheInfo lastVerified: {}, cacheToken: {}",
                TerraformUrlAuthenticationHelper.sanitizeToken(assetPath),
                cacheInfo.getLastVerified(),
                cacheInfo.getCacheToken());
      }
    }
    return content;
  }

  /**
   * Used where the stored JSON must carry the given content type whatever the upstream declared.
   */
  private Content wrapWithContentType(Content originalContent, String contentType) {
    Payload wrappedPayload = new JsonContentWrapper(originalContent.getPayload(), contentType);
    return new Content(originalContent, wrappedPayload);
  }

  /**
   * The mapping per kind is as follows. ".../versions" becomes ".../versions.json". For provider
   * metadata, ".../x" becomes ".../x/index.json" unless the path already ends in ".json".
   * ".../download" becomes ".../download.json". For MODULE, the first "/download" is replaced by
   * "/" + filename. The repository prefix stays in the key.
   */
  protected String getAssetPath(Context context) {
    // Use cleaned path (with token stripped) if available, otherwise use original path
    String cleanedPath = context.getAttributes().get("cleanedPath", String.class);
    String filePath = cleanedPath != null ? cleanedPath : context.getRequest().getPath();

    AssetKind assetKind = getAssetKind(context);

    if (assetKind == AssetKind.PROVIDER_VERSIONS || assetKind == AssetKind.MODULE_VERSIONS) {
      if (filePath.endsWith("/versions")) {
        filePath = filePath + ".json";
      }
    } else if (assetKind == AssetKind.PROVIDER_METADATA) {
      if (!filePath.endsWith(".json")) {
        filePath = filePath + "/index.json";
      }
    } else if (assetKind == AssetKind.MODULE_METADATA) {
      if (filePath.endsWith("/download")) {
        filePath = filePath + ".json";
      }
    } else if (assetKind == AssetKind.MODULE) {
      // Replace the /download segment with the module filename
      if (filePath.contains("/download")) {
        String filename = terraformProxyUtils.buildTerraformFilename(context);
        if (filename != null) {
          // replaceFirst treats the replacement as a regex replacement, so a '$' or '\' in
          // filename would be interpreted rather than copied.
          filePath = filePath.replaceFirst("/download", "/" + filename);
        }
      }
    }

    return filePath;
  }

  /**
   * Routing must have set an AssetKind, and require fails when it is absent.
   */
  private AssetKind getAssetKind(Context context) {
    return context.getAttributes().require(AssetKind.class);
  }

  private Content getAsset(String path) throws IOException {
    Optional<FluentAsset> asset = facet(TerraformContentFacet.class).get(path);
    return asset.map(FluentAsset::download).orElse(null);
  }

  /**
   * The cache type comes from the AssetKind. require fails if no controller is registered for that
   * type.
   */
  @Nonnull
  protected CacheController getCacheController(Context context) {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    return cacheControllerHolder.require(assetKind.getCacheType());
  }

  /**
   * Stores content in cache with CacheInfo for proper cache management.
   * 
   * Optimization: Compares new content with existing cached content. If identical,
   * only updates CacheInfo without replacing the blob, avoiding unnecessary I/O.
   * 
   * Cache headers (etag, last_modified) must be set on the content by the caller
   * before calling putAsset().
   *
   * @param path      asset path
   * @param content   content with CacheInfo already set in attributes
   * @param assetKind asset kind
   * @return stored content
   * @throws IOException if storage fails
   */
  private Content putAsset(String path, Content content, AssetKind assetKind) throws IOException {
    // A missing CacheInfo is logged but does not stop the store. It does skip the comparison
    // below.
    CacheInfo cacheInfo = content.getAttributes().get(CacheInfo.class);
    if (cacheInfo == null) {
      log.warn("Terraform proxy: CacheInfo is null when storing asset at path: {}. This will cause unnecessary refetches.",
              TerraformUrlAuthenticationHelper.sanitizeToken(path));
    } else {
      log.debug("Terraform proxy: Storing asset at path: {} with CacheInfo lastVerified: {}, cacheToken: {}",
              TerraformUrlAuthenticationHelper.sanitizeToken(path),
              cacheInfo.getLastVerified(),
              cacheInfo.getCacheToken());
    }

    // Check if content already exists and if it's identical
    Content existingContent = getAsset(path);
    Content contentToStore = content;
    
    // Comparison runs only when both a cached asset and CacheInfo exist. compareContent drains the
    // new payload's stream, so from here on the bytes must come from getNewContentWithBytes, not
    // from content.
    if (existingContent != null && cacheInfo != null) {
      ContentComparisonResult comparisonResult = compareContent(existingContent, content);
      
      // When the bytes are equal, only the cache state is refreshed with markAsCached, and no new
      // blob is written.
      if (comparisonResult.isIdentical()) {
        // Content unchanged - update CacheInfo without replacing blob (performance optimization)
        log.debug("Terraform proxy: Content unchanged for path: {}. Updating CacheInfo without replacing blob.",
                TerraformUrlAuthenticationHelper.sanitizeToken(path));
        
        // Get the existing asset and update only its CacheInfo
        Optional<FluentAsset> existingAsset = facet(TerraformContentFacet.class).get(path);
        if (existingAsset.isPresent()) {
          // Update CacheInfo only - markAsCached() just sets CacheInfo, it doesn't replace the blob
          existingAsset.get().markAsCached(cacheInfo);
          
          // Return the existing content with updated CacheInfo
          Content result = existingAsset.get().download();
          if (result != null) {
            result.getAttributes().set(CacheInfo.class, cacheInfo);
            log.debug("Terraform proxy: Successfully updated CacheInfo without blob replacement for path: {}",
                    TerraformUrlAuthenticationHelper.sanitizeToken(path));
            return result;
          } else {
            log.warn("Terraform proxy: Downloaded content is null after markAsCached for path: {}", 
                TerraformUrlAuthenticationHelper.sanitizeToken(path));
            // Fall through to normal put operation with fresh content
            contentToStore = comparisonResult.getNewContentWithBytes();
          }
        } else {
          log.warn("Terraform proxy: Existing asset not found when trying to update CacheInfo for path: {}",
                  TerraformUrlAuthenticationHelper.sanitizeToken(path));
          contentToStore = comparisonResult.getNewContentWithBytes();
        }
      } else {
        log.debug("Terraform proxy: Content has changed for path: {}. Updating blob.",
                TerraformUrlAuthenticationHelper.sanitizeToken(path));
        contentToStore = comparisonResult.getNewContentWithBytes();
      }
    }

    // Store asset using TerraformContentFacet
    FluentAsset asset = facet(TerraformContentFacet.class)
        .put(path, contentToStore, assetKind)
        .markAsCached(content != null ? content : contentToStore);

    log.debug("Terraform proxy: Cached asset at path: {}, assetKind: {}, contentType: {}",
            TerraformUrlAuthenticationHelper.sanitizeToken(path), assetKind, contentToStore.getContentType());

    // Download to get fresh Content with blob attached
    Content result = asset.download();

    // Set CacheInfo on the downloaded Content for immediate use
    if (cacheInfo != null) {
      // The CacheInfo is set again on the returned copy so the caller sees it at once.
      result.getAttributes().set(CacheInfo.class, cacheInfo);
      log.debug("Terraform proxy: Set CacheInfo on returned Content for path: {}", 
          TerraformUrlAuthenticationHelper.sanitizeToken(path));
    }

    return result;
  }

  /**
   * Holds the result of comparing two Content objects.
   * Contains the comparison result and the new content bytes.
   */
  private static class ContentComparisonResult {
    private final boolean identical;
    private final byte[] newContentBytes;
    private final Content originalContent;
    
    ContentComparisonResult(boolean identical, byte[] newContentBytes, Content originalContent) {
      this.identical = identical;
      this.newContentBytes = newContentBytes;
      this.originalContent = originalContent;
    }
    
    boolean isIdentical() {
      return identical;
    }
    
    /**
     * Returns new Content with fresh byte stream.
     * This avoids issues with closed streams.
     */
    Content getNewContentWithBytes() {
      String contentType = originalContent.getContentType();
      BytesPayload freshPayload = new BytesPayload(newContentBytes, contentType);
      return new Content(originalContent, freshPayload);
    }
  }

  /**
   * Compares two Content objects' payloads byte-by-byte.
   * Returns a result indicating whether they are identical and the new content bytes.
   * 
   * @param existing Existing cached content
   * @param newContent New content to compare
   * @return ComparisonResult with identical flag and new content bytes
   */
  private ContentComparisonResult compareContent(Content existing, Content newContent) throws IOException {
    // Both payloads are read fully into memory, so one call holds the sum of both sizes. For
    // example, two 50 MB provider archives hold about 100 MB until the call returns.
    try {
      // Read bytes once - we need them anyway if content has changed
      byte[] existingBytes;
      try (InputStream existingStream = existing.getPayload().openInputStream()) {
        existingBytes = existingStream.readAllBytes();
      }
      byte[] newBytes;
      try (InputStream newStream = newContent.getPayload().openInputStream()) {
        newBytes = newStream.readAllBytes();
      }
      
      boolean identical = Arrays.equals(existingBytes, newBytes);
      
      log.debug("Terraform proxy: Content comparison result: {}", 
          identical ? "identical" : "different");
      
      return new ContentComparisonResult(identical, newBytes, newContent);
      
    } catch (Exception e) {
      log.warn("Terraform proxy: Failed to compare content, blob not updated. Error: {}", e.getMessage());
      throw new IOException("Failed to compare content: " + e.getMessage(), e);
    }
  }

  /**
   * Records a read request for analytics.
   * This is called on every cache lookup.
   */
  private void recordReadRequest() {
    // Analytics is optional. Failures are logged at debug level and never reach the request.
    if (analyticsService != null) {
      try {
        analyticsService.recordReadRequest();
      } catch (Exception e) {
        // Analytics should never break the main flow
        log.debug("Failed to record read request for analytics", e);
      }
    }
  }

  /**
   * Records a download operation for analytics.
   * This is called for package cache hits and package stores.
   */
  private void recordDownload() {
    if (analyticsService != null) {
      try {
        analyticsService.recordDownload();
      } catch (Exception e) {
        // Analytics should never break the main flow
        log.debug("Failed to record download for analytics", e);
      }
    }
  }

  /**
   * Extracts HTTP cache headers (ETag and Last-Modified) from HttpEntityPayload
   * and sets them on the Content object.
   * 
   * NOTE: This uses reflection to access HttpEntityPayload's internal HttpResponse field,
   * since the Payload interface offers no access to HTTP response headers.
   * 
   * Risk mitigation:
   * - Wrapped in try-catch to handle reflection failures gracefully
   * - If reflection fails, downloads continue without cache headers (degraded performance)
   * - Comprehensive error logging helps diagnose issues
   * 
   * @param content Content object to set cache headers on
   * @param payload Payload from upstream response (should be HttpEntityPayload)
   */
  private void extractAndSetCacheHeaders(Content content, Payload payload) {
    // Detect HttpEntityPayload via instanceof check
    if (!(payload instanceof HttpEntityPayload)) {
      // Not HttpEntityPayload - this is expected for cached content or other payload types
      return;
    }
    
    // Payload offers no access to response headers, so the private "response" field is read
    // reflectively. Under the Java module system, setAccessible can throw
    // InaccessibleObjectException, a RuntimeException, which the final catch handles.
    try {
      // Access HttpResponse field via reflection
      // WARNING: This is fragile and depends on HttpEntityPayload internal structure
      Field responseField = HttpEntityPayload.class.getDeclaredField("response");
      responseField.setAccessible(true);
      HttpResponse response = (HttpResponse) responseField.get(payload);
      
      if (response == null) {
        log.warn("Terraform proxy: HttpResponse was null in HttpEntityPayload, cache headers not extracted");
        return;
      }
      
      // Extract ETag header
      Header etagHeader = response.getLastHeader("ETag");
      if (etagHeader != null) {
        String etag = ETagHeaderUtils.extract(etagHeader.getValue());
        content.getAttributes().set("etag", etag);
        log.debug("Terraform proxy: Extracted and set etag: {}", etag);
      }
      
      // Extract Last-Modified header
      Header lastModifiedHeader = response.getLastHeader("Last-Modified");
      // DateUtils.parseDate returns null on an unparsable date, and the resulting exception is
      // caught here. Only the date is skipped, and an ETag already set is kept.
      if (lastModifiedHeader != null) {
        try {
          // Parse HTTP date format to DateTime
          DateTime lastModified = new DateTime(
              org.apache.http.client.utils.DateUtils.parseDate(
                  lastModifiedHeader.getValue()).getTime());
          content.getAttributes().set("last_modified", lastModified);
          log.debug("Terraform proxy: Extracted and set last_modified: {}", lastModified);
        } catch (Exception e) {
          log.warn("Terraform proxy: Could not parse Last-Modified date '{}', skipping", 
              lastModifiedHeader.getValue());
        }
      }
      
    } catch (NoSuchFieldException e) {
      // HttpEntityPayload structure changed - log warning but continue operation
      log.warn("Terraform proxy: HttpEntityPayload structure changed - 'response' field not found. " +
               "Cache headers (etag, last_modified) will not be extracted. " +
               "Downloads will still work but HTTP caching will be degraded.", e);
    } catch (SecurityException e) {
      // Security manager prevented reflection
      log.warn("Terraform proxy: Security manager prevented cache header extraction via reflection. " +
               "Cache headers will not be extracted.", e);
    } catch (IllegalAccessException e) {
      // Field access denied
      log.warn("Terraform proxy: Could not access HttpEntityPayload.response field. " +
               "Cache headers will not be extracted.", e);
    } catch (Exception e) {
      // Catch-all for unexpected errors
      log.warn("Terraform proxy: Unexpected error extracting cache headers from HttpEntityPayload. " +
               "Downloads will still work but cache headers may be missing.", e);
    }
  }
}
