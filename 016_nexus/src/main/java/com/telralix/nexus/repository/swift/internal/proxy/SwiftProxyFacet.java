/*
 * Proxies a Swift package registry onto a Git-hosted remote, driven by the AssetKind attribute
 * that routing places on each request. Requests enter through get, which calls the base proxy
 * support; that in turn uses getCachedContent, and on a miss calls fetch, createContent and store.
 * Version lists and identifiers are built directly in fetch from the release manager and API
 * service and are never cached. Manifests, archives and metadata are fetched over HTTP using a
 * bearer token and an Accept header chosen per kind; building metadata also stores the archive and
 * embeds its SHA-256. doConfigure must run before any fetch because it sets remoteUrl and token.
 */
package com.telralix.nexus.repository.swift.internal.proxy;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.facet.SwiftContentFacet;
import com.telralix.nexus.repository.swift.internal.security.SwiftAuditor;
import com.telralix.nexus.repository.swift.internal.services.ApiService;
import com.telralix.nexus.repository.swift.internal.util.SwiftPathParser;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.proxy.BypassHttpErrorException;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Swift proxy facet implementation with Git protocol support
 */
@Named
@Component
@Scope("prototype")
public class SwiftProxyFacet extends ContentProxyFacetSupport {

    /**
     * Serializes the identifiers response and the generated package metadata to JSON.
     */
    private final Gson gson;
    /**
     * Set in doConfigure from the proxy remoteUrl attribute, or an empty string if that attribute
     * is absent; it is the base of every remote URL built here.
     */
    private String remoteUrl;
    private final ApiService apiService;
    private final SwiftReleaseManager releaseManager;
    private final SwiftResponseProcessor responseProcessor;
    private final SwiftAuditor auditor;
    /**
     * Bearer token from the "swift" attributes; it may be null, and buildFetchHttpRequest skips it
     * when null or blank.
     */
    private String token;

    @Inject
    public SwiftProxyFacet(@Named("git") final ApiService gitApiService,
                           final SwiftReleaseManager releaseManager,
                           final SwiftResponseProcessor responseProcessor,
                           final Gson gson,
                           final SwiftAuditor auditor) {
        // The injected service is the one qualified "git"; it supplies the identifiers, tags,
        // manifest and archive URLs.
        this.apiService = gitApiService;
        this.releaseManager = releaseManager;
        this.responseProcessor = responseProcessor;
        this.gson = gson;
        this.auditor = auditor;
    }

    @Override
    protected void doConfigure(final Configuration configuration) throws Exception {
        super.doConfigure(configuration);
        NestedAttributesMap attributes = configuration.attributes("swift");
        this.token = attributes.get("token", String.class);
        // The empty-string default avoids a null base, but with an empty base the URL builders
        // receive "" and every fetch targets it.
        this.remoteUrl = configuration.attributes("proxy").get("remoteUrl", String.class, "");
        if (log.isInfoEnabled()) {
            log.info("Swift proxy configured with Git protocol at {}", remoteUrl);
        }
    }

    // ========== Asset Helpers ==========

    /**
     * Get asset by path
     */
    private Optional<FluentAsset> getAsset(String path) {
        // Returns an empty Optional when no asset is stored at the path; callers treat that as a
        // cache miss.
        return facet(SwiftContentFacet.class).assets().path(path).find();
    }

    /**
     * Delete asset safely with logging
     */
    private void deleteAsset(String path) {
        // Does nothing when the asset is absent; otherwise exactly one audit delete record is
        // written, whether delete returns true or false or throws.
        facet(SwiftContentFacet.class).assets().path(path).find().ifPresent(asset -> {
            try {
                // A blank or null kind is recorded as "UNKNOWN" so the audit entry always carries
                // a kind.
                String kind = StringUtils.isNotBlank(asset.kind()) ? asset.kind() : "UNKNOWN";
                boolean deletionResult = asset.delete();
                auditor.logPackageDelete(getRepository().getName(), path, kind, deletionResult);
                if (!deletionResult && log.isWarnEnabled()) {
                    log.warn("Failed to delete asset {}", path);
                }
            } catch (Exception ex) {
                // An exception from delete is recorded as a failed deletion and logged, and is not
                // rethrown to the caller.
                String kind = StringUtils.isNotBlank(asset.kind()) ? asset.kind() : "UNKNOWN";
                auditor.logPackageDelete(getRepository().getName(), path, kind, false);
                if (log.isWarnEnabled()) {
                    log.warn("Failed to delete asset {}", path, ex);
                }
            }
        });
    }

    // ========== Core Proxy Methods ==========

    @Override
    @Nullable
    public Content get(final Context context) throws IOException {
        // Uses get rather than require, so a request without an AssetKind returns null with no
        // audit record.
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);
        if (assetKind == null) {
            return null;
        }

        // Extract request parameters for audit
        String scope = context.getAttributes().get("scope", String.class);
        // These attributes are read only for the audit entry and may be null, for example for
        // identifiers requests.
        String packageName = context.getAttributes().get("name", String.class);
        String version = context.getAttributes().get("version", String.class);

        Content content = null;
        // Starts as success; it becomes not_found or failure below, and the finally block reports
        // the final value.
        String status = "success";

        try {
            // Call parent get() - it will trigger fetch() and createContent() if needed
            content = super.get(context);

            if (content != null) {
                // Ensure Content-Type is set correctly even for cached content
                String expectedType = assetKind.getContentType();
                String actualType = content.getContentType();

                // A cached asset whose stored type is missing or differs from the kind's expected
                // type is rewrapped. For example, stored as octet-stream but expected
                // application/zip, it is served as application/zip.
                if (actualType == null || !actualType.equals(expectedType)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Correcting content-type for {}: {} -> {}", assetKind, actualType, expectedType);
                    }
                    // Create wrapped content with correct content type
                    content = new Content(content, new SwiftContentWrapper(content.getPayload(), expectedType));
                }
            } else {
                // A null result from the base get is returned to the caller but audited as
                // not_found rather than as failure.
                status = "not_found";
            }

            return content;
        } catch (Exception ex) {
            // The exception is rethrown unchanged; the finally block still records the DOWNLOAD
            // audit entry with status failure.
            status = "failure";
            throw ex;
        } finally {
            // Log package access after operation completes
            auditor.logPackageAccessWithStatus(
                    getRepository().getName(),
                    "DOWNLOAD",
                    scope,
                    packageName,
                    version,
                    ObjectUtils.isNotEmpty(assetKind) ? assetKind.name() : null,
                    status
            );
        }

    }


    /**
     * Fetch cached content from local storage asset.
     * Called by parent's get() method.
     */
    @Nullable
    protected Content getCachedContent(final Context context) throws IOException {
        // require throws when the attribute is missing; get has already returned null in that
        // case, so normal traffic always has it here.
        AssetKind assetKind = context.getAttributes().require(AssetKind.class);

        // Handle IDENTIFIERS and PACKAGE_VERSION_LIST requests
        if (assetKind == AssetKind.PACKAGE_VERSION_LIST || assetKind == AssetKind.IDENTIFIERS) {
            // Returning null for these kinds makes the base get treat every such request as a
            // miss, so they are rebuilt from the remote each time.
            return null;
        }

        // The coordinates come from the request context; combined with the kind they give the same
        // asset path that store writes to.
        SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);
        String assetPath = SwiftPathParser.buildAssetPath(assetKind, coords.getScope(), coords.getPackageName(), coords.getVersion());
        Optional<FluentAsset> asset = getAsset(assetPath);

        if (asset.isPresent()) {
            try {
                return asset.get().download();
            } catch (MissingBlobException e) {
                // Asset exists in database but blob is missing from storage
                // Delete the orphaned asset and return null to trigger re-cache
                if (log.isWarnEnabled()) {
                    // The database record exists but its blob does not. Removing the record and
                    // returning null makes the base get fetch and store the asset again.
                    log.warn("Blob missing for cached asset {}, will re-fetch", assetPath);
                }

                // Delete orphaned asset record after download fails
                try {
                    deleteAsset(assetPath);
                    return null;
                } catch (Exception deleteEx) {
                    // A failure during cleanup is attached to the original missing-blob exception
                    // so that both appear in the error log. The method still returns null.
                    e.addSuppressed(deleteEx);
                    if (log.isErrorEnabled()) {
                        log.error("Failed to delete asset with missing blob: {}", assetPath, e);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Handle IDENTIFIERS request - fetch git tags and format as identifiers
     */
    public Content getIdentifiers(String url) throws IOException {
        // Fetch identifiers from git API service
        List<String> identifiers = apiService.fetchIdentifiers(url);

        // Create response JSON
        Map<String, Object> result = new HashMap<>();
        // Wraps the list under a single key; for example the list [a, b] becomes
        // {"identifiers":["a","b"]}.
        result.put("identifiers", identifiers);

        String jsonResponse = gson.toJson(result);

        // Built in memory and never stored, because store returns identifier content unchanged.
        return new Content(new StringPayload(jsonResponse, "application/json"));
    }

    /**
     * Store content as asset in Nexus storage
     */
    @Override
    protected Content store(final Context context, final Content content) throws IOException {
        AssetKind assetKind = context.getAttributes().require(AssetKind.class);

        // Version lists and identifiers pass straight through without being persisted, which
        // matches getCachedContent always missing for them.
        if (assetKind == AssetKind.PACKAGE_VERSION_LIST || assetKind == AssetKind.IDENTIFIERS) {
            return content;
        }

        SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);
        // Uses the same path derivation as getCachedContent, so the asset written here is the one
        // found on the next request.
        String assetPath = SwiftPathParser.buildAssetPath(assetKind, coords.getScope(), coords.getPackageName(), coords.getVersion());

        if (log.isDebugEnabled()) {
            log.debug("Storing {} asset at path: {}", assetKind, assetPath);
        }

        SwiftContentFacet contentFacet = facet(SwiftContentFacet.class);

        // The temp blob is closed after the put, releasing the temporary copy once the asset owns
        // the content.
        try (TempBlob tempBlob = contentFacet.getTempBlob(content)) {
            // markAsCached(content) records the cache information from the fetched content on the
            // new asset, which the base support uses for later staleness checks.
            FluentAsset asset = contentFacet.putAndGetAsset(
                    assetPath,
                    coords.getScope(),
                    coords.getPackageName(),
                    coords.getVersion(),
                    tempBlob,
                    null
            ).markAsCached(content);

            if (log.isInfoEnabled()) {
                log.info("Cached {} asset: {}", assetKind, assetPath);
            }

            // Returns a download of the stored asset rather than the incoming content, so the
            // caller reads the persisted blob.
            return asset.download();
        }
    }

    /**
     * Copy lastVerified from cache info to Swift asset attributes.
     */
    private void copyLastVerifiedToSwiftAttributes(final String assetPath, final CacheInfo cacheInfo) {
        try {
            // Overwrites the asset's "cache" attribute with the CacheInfo map. Any failure,
            // including a missing asset, is only logged, so the caller is not affected.
            Optional<FluentAsset> assetOpt = getAsset(assetPath);
            if (assetOpt.isPresent()) {
                FluentAsset asset = assetOpt.get();
                asset.withAttribute("cache", cacheInfo.toMap());
                if (log.isDebugEnabled()) {
                    log.debug("Set cache.last_verified={} for Swift asset: {}",
                            cacheInfo.getLastVerified(), assetPath);
                }
            }
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Failed to copy cache info to Swift asset attributes: {}", assetPath, e);
            }
        }
    }

    /**
     * Set format-specific attributes
     * @param assetKind asset kind
     * @param coordinates coordinates
     * @param tempBlob tempBlob
     * @return attributes map
     */
    private NestedAttributesMap setAttributes(AssetKind assetKind, SwiftPathParser.PackageCoordinates coordinates, TempBlob tempBlob){
        // Builds a map named "attributes" holding asset_kind and scope, plus checksum when a hash
        // is available.
        NestedAttributesMap formatAttributes = new NestedAttributesMap("attributes", new HashMap<>());
        formatAttributes.set("asset_kind", assetKind.name());
        formatAttributes.set("scope", coordinates.getScope());
        String checksumAttribute = setChecksumAttribute(tempBlob);
        if (checksumAttribute != null) {
            // The value stored here is the algorithm name returned by setChecksumAttribute, not a
            // digest.
            formatAttributes.set("checksum", checksumAttribute);
        }
        return formatAttributes;
    }

    private String setChecksumAttribute(TempBlob tempBlob){
        // Checks in the order SHA1, SHA256, SHA512 and returns the name of the first algorithm
        // with a hash. It returns null when the blob has none of the three.
        if (tempBlob.getHashes().get(HashAlgorithm.SHA1) != null) {
            return HashAlgorithm.SHA1.name();
        } else if (tempBlob.getHashes().get(HashAlgorithm.SHA256) != null) {
            return HashAlgorithm.SHA256.name();
        } else if (tempBlob.getHashes().get(HashAlgorithm.SHA512) != null) {
            return HashAlgorithm.SHA512.name();
        } else {
            return null;
        }
    }

    // ========== Override Methods to Support Git Protocol ==========

    /**
     * Override fetch to handle Git-specific operations before HTTP fetch
     */
    @Override
    protected Content fetch(Context context, Content stale) throws IOException {
        AssetKind assetKind = context.getAttributes().require(AssetKind.class);

        // Extract request parameters for audit
        String scope = null;
        String packageName = null;
        String version = null;
        String status = "success";

        try {
            // Handle Git-specific operations
            if (assetKind == AssetKind.IDENTIFIERS) {
                // Handle identifiers by fetching git tags
                String url = context.getRequest().getParameters().get("url");
                // The target URL comes from the request's "url" query parameter, not from
                // remoteUrl.
                return getIdentifiers(url);
            } else if (assetKind == AssetKind.PACKAGE_VERSION_LIST) {
                // Handle version list by fetching git releases
                scope = context.getAttributes().get("scope", String.class);
                packageName = context.getAttributes().get("name", String.class);
                // The Git URL is derived from remoteUrl plus scope and name, and the release
                // manager returns the releases as a JSON string that is served as-is.
                String gitUrl = releaseManager.buildGitUrl(this.remoteUrl, scope, packageName);
                String releasesJson = releaseManager.fetchReleases(gitUrl, scope, packageName);
                return new Content(new StringPayload(releasesJson, "application/json"));
            }

            // Coordinates are extracted here only for the audit entry; super.fetch goes on to call
            // getUrl, buildFetchHttpRequest and createContent.
            SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);
            scope = coords.getScope();
            packageName = coords.getPackageName();
            version = coords.getVersion();

            // For manifest, metadata and archive kinds the remote response is turned into content
            // by createContent below.
            return super.fetch(context, stale);
        } catch (Exception ex) {
            status = "failure";
            // Rethrown after marking failure so that the finally block's FETCH audit entry
            // reflects the error.
            throw ex;
        } finally {
            // Log package access after operation completes
            auditor.logPackageAccessWithStatus(
                    getRepository().getName(),
                    "FETCH",
                    scope,
                    packageName,
                    version,
                    ObjectUtils.isNotEmpty(assetKind) ? assetKind.name() : null,
                    status
            );
        }
    }

    @Override
    protected void mayThrowProxyServiceException(final HttpResponse httpResponse) {
        StatusLine status = httpResponse.getStatusLine();
        // When this is called with any status other than 304 or 404, an exception is thrown that
        // carries the remote status, reason and headers. For 304 and 404 it returns, leaving
        // handling to the base support.
        if (status.getStatusCode() != 304 && status.getStatusCode() != 404) {
            // A multimap keeps repeated header names, such as several Set-Cookie lines, as
            // separate values.
            ListMultimap<String, String> headers = ArrayListMultimap.create();
            for (Header header : httpResponse.getAllHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
            throw new BypassHttpErrorException(status.getStatusCode(), status.getReasonPhrase(), headers);
        } else {
            return;
        }
    }

    /**
     * Override getUrl to map Swift paths to Git API URLs
     */
    @Override
    protected String getUrl(Context context) {
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);

        // Both a missing kind and a missing service fail fast, before any URL is built.
        if (assetKind == null || apiService == null) {
            throw new IllegalStateException("AssetKind or ApiService is not configured");
        }

        switch (assetKind) {
            case PACKAGE_VERSION_LIST:
                String scope = context.getAttributes().get("scope", String.class);
                String packageName = context.getAttributes().get("name", String.class);
                // Resolves the remote tags listing from remoteUrl, scope and name.
                return apiService.getTagsUrl(this.remoteUrl, scope, packageName);

            case PACKAGE_METADATA:
            case PACKAGE_MANIFEST:
            case PACKAGE_ARCHIVE:
                SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);
                // Manifest requests get the manifest URL. Metadata shares the archive URL because
                // createContent builds metadata from the archive download.
                if (assetKind == AssetKind.PACKAGE_MANIFEST) {
                    return apiService.getManifestUrl(this.remoteUrl, coords.getScope(), coords.getPackageName(), coords.getVersion());
                }
                return apiService.getArchiveUrl(this.remoteUrl, coords.getScope(), coords.getPackageName(), coords.getVersion());

            default:
                // IDENTIFIERS falls here and would throw; fetch returns for that kind before
                // super.fetch, so this URL is not requested for it.
                throw new IllegalArgumentException("Unsupported asset kind: " + assetKind);
        }
    }

    /**
     * Override getCacheController to return appropriate controller based on asset kind
     */
    @Override
    protected CacheController getCacheController(Context context) {
        AssetKind assetKind = context.getAttributes().require(AssetKind.class);
        // Each kind maps to a cache type whose controller decides staleness; require throws if no
        // controller is registered for that type.
        return this.cacheControllerHolder.require(assetKind.getCacheType());
    }

    /**
     * Override buildFetchHttpRequest to add authentication and Accept headers
     */
    @Override
    protected HttpRequestBase buildFetchHttpRequest(URI uri, Context context) {
        HttpRequestBase request = super.buildFetchHttpRequest(uri, context);

        // Add authentication token if configured
        if (this.token != null && !this.token.trim().isEmpty()) {
            request.addHeader("Authorization", "Bearer " + this.token);
        }

        // Add appropriate Accept headers based on asset kind
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);
        // With no kind attribute, no Accept header is added and the base request is returned as
        // built.
        if (assetKind != null) {
            switch (assetKind) {
                case IDENTIFIERS:
                    request.addHeader("Accept", "application/json");
                    break;
                case PACKAGE_VERSION_LIST:
                case PACKAGE_MANIFEST:
                    // Keep GitHub API headers for tag list and manifests
                    request.addHeader("Accept", "application/vnd.github.v3+json");
                    break;
                // Metadata asks for a zip because createContent reads this response as the source
                // archive.
                case PACKAGE_METADATA:
                case PACKAGE_ARCHIVE:
                    // src-archive download accept headers
                    request.addHeader("Accept", "application/zip");
                    break;
                default:
                    // Default to GitHub API headers
                    request.addHeader("Accept", "application/vnd.github.v3+json");
            }
        }

        return request;
    }

    /**
     * Override createContent to process response based on asset kind using ResponseProcessor
     */
    @Override
    protected Content createContent(Context context, HttpResponse response) {
        // Get the content type from the asset kind
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);

        // Without a kind or an API service, the default content creation is used unchanged.
        if (assetKind != null && apiService != null) {
            try {
                switch (assetKind) {
                    case PACKAGE_VERSION_LIST:
                        // This should not be reached as PACKAGE_VERSION_LIST is handled in fetch()
                        throw new IllegalStateException("PACKAGE_VERSION_LIST should be handled in fetch()");

                    case PACKAGE_METADATA:
                        // Builds the metadata JSON and may store the archive as a side effect. The
                        // metadata itself is persisted later by store at the metadata path.
                        String metaJson = generateMetadataWithArchiveAndStore(context, response, SwiftPathParser.extractCoordinates(context));
                        return new Content(new StringPayload(metaJson, AssetKind.PACKAGE_METADATA.getContentType()));

                    case PACKAGE_MANIFEST:
                        // The response processor turns the raw manifest response into the manifest
                        // text, which is served with the manifest content type.
                        String manifest = this.responseProcessor.processManifestResponse(response);
                        return new Content(new StringPayload(manifest, AssetKind.PACKAGE_MANIFEST.getContentType()));

                    case PACKAGE_ARCHIVE:
                        // For archive downloads, use default behavior
                        return super.createContent(context, response);

                    default:
                        // For other content types, use default behavior
                        return super.createContent(context, response);
                }
            } catch (Exception e) {
                // Every failure in the kind-specific branches surfaces as an unchecked exception
                // whose message names the kind.
                throw new RuntimeException("Failed to create content for asset kind: " + assetKind , e);
            }
        }

        // Fallback to default behavior
        return super.createContent(context, response);
    }

    private String generateMetadataWithArchiveAndStore(Context context, HttpResponse response, SwiftPathParser.PackageCoordinates coords) throws Exception {
        // Build archive path to check cache
        String archivePath = SwiftPathParser.buildAssetPath(AssetKind.PACKAGE_ARCHIVE, coords.getScope(), coords.getPackageName(), coords.getVersion());

        String checksum;

        // Check if archive is already cached with checksum
        Optional<FluentAsset> cachedArchive = getAsset(archivePath);
        if (cachedArchive.isPresent()) {
            FluentAsset asset = cachedArchive.get();
            // Evaluates to null when the asset has no blob or its checksums lack a SHA-256 entry.
            checksum = asset.blob()
                .map(blob -> blob.checksums().get(HashAlgorithm.SHA256.name()))
                .orElse(null);

            if (checksum != null) {
                // Using cached archive checksum
                if (log.isDebugEnabled()) {
                    log.debug("Using cached archive checksum: {} for path: {}", checksum, archivePath);
                }
                // Close the response entity since we're not using it
                HttpClientUtils.closeQuietly(response);
            } else {
                // Cached archive exists but has no checksum (corrupted cache)
                // Delete and re-fetch
                if (log.isWarnEnabled()) {
                    log.warn("Cached archive {} missing checksum, will re-fetch", archivePath);
                }
                // The incomplete record is removed before the archive is re-ingested from the
                // current response at the same path.
                deleteAsset(archivePath);
                checksum = downloadAndStoreArchive(response, archivePath, coords);
            }
        } else {
            // Not cached, download and store
            checksum = downloadAndStoreArchive(response, archivePath, coords);
        }

        // Map.of rejects null values, so checksum must be non-null here; both download paths and
        // the cached branch supply a value.
        Map<String, Object> resource = Map.of(
                "name", "source-archive",
                "type", "application/zip",
                "checksum", checksum
        );
        // The id joins scope and name with a dot; for example scope "mona" and name "LinkedList"
        // give "mona.LinkedList".
        Map<String, Object> meta = Map.of(
                "id", coords.getScope() + "." + coords.getPackageName(),
                "version", coords.getVersion(),
                "resources", List.of(resource),
                "metadata", Map.of()
        );
        // The "metadata" entry is always an empty object.
        return gson.toJson(meta);
    }

    private String downloadAndStoreArchive(HttpResponse response, String archivePath, SwiftPathParser.PackageCoordinates coords) throws Exception {
        // Stream archive directly to avoid buffering in memory
        ContentFacet contentFacet = getRepository().facet(ContentFacet.class);

        // The supplier opens the entity stream only when the payload is read, so the archive is
        // streamed into the blob store rather than held in memory.
        StreamPayload streamPayload = new StreamPayload(
                () -> response.getEntity().getContent(),
                response.getEntity().getContentLength(),
                "application/zip"
        );

        // Ingesting with all hash algorithms ensures SHA-256 is computed, which is read on the
        // next line; the temp blob is released when the block ends.
        try (TempBlob tempBlob = contentFacet.blobs().ingest(streamPayload, HashAlgorithm.ALL_HASH_ALGORITHMS.values())) {
            String checksum = tempBlob.getHashes().get(HashAlgorithm.SHA256).toString();
            if (log.isDebugEnabled()) {
                log.debug("Calculated archive checksum: {} for path: {}", checksum, archivePath);
            }

            // Store archive asset
            facet(SwiftContentFacet.class).put(archivePath, coords.getScope(), coords.getPackageName(), coords.getVersion(), tempBlob, null);
            if (log.isInfoEnabled()) {
                log.info("Cached PACKAGE_ARCHIVE asset: {}", archivePath);
            }
            return checksum;
        }
    }
}
