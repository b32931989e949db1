/*
 * Serves the HTTP side of a hosted Swift package registry by sending GET, PUT and DELETE requests
 * to download, upload and delete routines and answering 405 for any other method. Each routine
 * reads package coordinates and the AssetKind from the request Context, does storage work through
 * the repository's SwiftHostedFacet, and reports each outcome to SwiftAuditor. Successful
 * downloads go through buildSwiftRegistryResponse, which fixes the content type and adds headers
 * for each asset kind. Most failures become application/problem+json bodies built by
 * buildSwiftRegistryErrorResponse, with an error code derived from the HTTP status. Deletes answer
 * through the stock HttpResponses helpers instead.
 */
package com.telralix.nexus.repository.swift.internal.hosted;

import com.google.gson.Gson;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.facet.SwiftHostedFacet;
import com.telralix.nexus.repository.swift.internal.security.SwiftAuditor;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;
import com.telralix.nexus.repository.swift.internal.util.SwiftPathParser;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

/**
 * Registered as a single shared instance, so the handler holds only the injected collaborators and
 * keeps no per-request state; everything about a request travels in the Context passed to handle.
 */
@Component
@Named
@Singleton
public class SwiftHostedHandler
    extends ComponentSupport
    implements Handler
{
    private static final Logger log = LoggerFactory.getLogger(SwiftHostedHandler.class);

    /**
     * Checks the format of scope, name and version before an upload touches storage; it does not
     * check whether the package exists.
     */
    private final SwiftPackageValidator packageValidator;

    /**
     * Receives an audit record for each successful download, each delete attempt and each failure
     * path that calls it, tagged with the HTTP status sent back.
     */
    private final SwiftAuditor auditor;

    @Inject
    public SwiftHostedHandler(final SwiftPackageValidator packageValidator,
                              final SwiftAuditor auditor) {
        this.packageValidator = packageValidator;
        this.auditor = auditor;
    }

    @Nonnull
    @Override
    public Response handle(@Nonnull Context context) throws Exception {
        // The action is the HTTP method. Any method other than GET, PUT or DELETE falls out of the
        // switch and gets a 405 that lists those three as allowed.
        String action = context.getRequest().getAction();
        switch (action) {
            case "GET":
                return handleDownload(context);
            case "PUT":
                return handleUpload(context);
            case "DELETE":
                return handleDelete(context);
        }
        return HttpResponses.methodNotAllowed(action, "GET", "PUT", "DELETE");
    }

    /**
     * Handle Swift package upload (PUT).
     */
    private Response handleUpload(Context context) throws IOException {
        // Coordinates come from the parsed request. Scope and name are lowercased below for
        // storage and validation, while the error details later in this method use the values
        // exactly as they arrived.
        SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);

        String repositoryName = context.getRepository().getName();
        String requestPath = context.getRequest().getPath();

        // Normalize name and scope to lowercase before validation
        String normalizedScope = coords.getScope().toLowerCase();
        // Lowercasing before validation and path building means "Acme/Kit" and "acme/kit" resolve
        // to one stored package. The version keeps its case.
        String normalizedName = coords.getPackageName().toLowerCase();
        String version = coords.getVersion();

        // Validate coordinates (format, not existence)
        try {
            // Coordinate validation runs before the payload is examined, so a request with bad
            // coordinates gets a 400 even when it carries no body.
            packageValidator.validateCoordinates(normalizedScope, normalizedName, version);
        } catch (SwiftPackageValidator.SwiftPackageValidationException e) {
            log.warn("Swift package coordinate validation failed: {}", e.getMessage());
            auditor.logAccessFailure(repositoryName, "UPLOAD", requestPath,
                "Coordinate validation failed: " + e.getMessage(), null, 400);
            return buildSwiftRegistryErrorResponse(400, e.getMessage());
        }

        Payload payload = context.getRequest().getPayload();

        // For an object that is not a string, array, collection, map or Optional,
        // ObjectUtils.isEmpty only returns true on null, so in practice this rejects a request
        // with no payload.
        if (ObjectUtils.isEmpty(payload)) {
            String errorMsg = "Request payload is required. Swift package upload requires a ZIP archive.";
            auditor.logAccessFailure(repositoryName, "UPLOAD", requestPath, errorMsg, null, 400);
            return buildSwiftRegistryErrorResponse(400, errorMsg);
        }

        // Check if this is a multipart upload and extract the ZIP part
        Request request = context.getRequest();
        String contentType = request.getHeaders().get("Content-Type");

        // The request counts as multipart if the framework says so or if the raw header starts
        // with multipart/form-data. Either signal alone is enough.
        if (request.isMultipart() || (contentType != null && contentType.startsWith("multipart/form-data"))) {
            // Extract ZIP from multipart parts
            payload = extractZipFromMultipart(request);
            if (payload == null) {
                return buildSwiftRegistryErrorResponse(400,
                    "Failed to extract ZIP file from multipart/form-data upload. " +
                    "Ensure the package is uploaded as a form field.");
            }
            log.debug("Extracted ZIP payload from multipart upload");
        } else {
            // Validate Content-Type is application/zip for direct binary uploads
            if (!isValidContentType(context)) {
                // Reached only for non-multipart bodies. isValidContentType accepts a missing or
                // empty header, or any value containing application/zip, so "application/zip;
                // charset=binary" passes and "text/plain" is rejected.
                return buildSwiftRegistryErrorResponse(400,
                    String.format("Invalid Content-Type '%s' for Swift package upload. Expected 'application/zip' or 'multipart/form-data'.",
                        contentType != null ? contentType : "none"));
            }
        }

        // The storage key is built from the normalized coordinates. For example, scope "Acme",
        // name "Kit" and version "1.2.0" give "/acme/kit/1.2.0.zip".
        String path = String.format("/%s/%s/%s.zip", normalizedScope, normalizedName, version);

        log.info("Uploading Swift package: scope={}, name={}, version={}", normalizedScope, normalizedName, version);

        try {
            // Store the extracted or direct payload
            SwiftHostedFacet facet = getSwiftHostedFacet(context);
            // The facet receives the coordinates separately from the path as well, and the Content
            // it returns becomes the body of the 201 response.
            Content content = facet.put(path, normalizedScope, normalizedName, version, payload);

            log.info("Successfully uploaded and validated Swift package: {}", path);

            return new Response.Builder()
                .status(Status.success(201))
                .payload(content)
                .header("Content-Version", "1")
                .build();
        } catch (IOException e) {
            log.error("Failed to upload Swift package: {}", e.getMessage(), e);

            // The facet signals its failure category only through the exception message, so the
            // checks below match on message text. Their order matters, because a conflict message
            // is tested before the validation phrases.
            String errorMsg = e.getMessage();
            Map<String, Object> details = createDetailsMap(
                coords.getScope(), coords.getPackageName(), coords.getVersion());

            // Check if it's a duplicate asset error (409 Conflict)
            if (errorMsg != null && errorMsg.startsWith("CONFLICT:")) {
                auditor.logAccessFailure(repositoryName, "UPLOAD", path,
                    errorMsg.replace("CONFLICT: ", ""), null, 409);
                return buildSwiftRegistryErrorResponse(409,
                    errorMsg.replace("CONFLICT: ", ""), details);
            }

            // Check if it's a validation error (400 Bad Request)
            if (errorMsg != null && (errorMsg.contains("Invalid Swift package") ||
                                     errorMsg.contains("Invalid ZIP file") ||
                                     errorMsg.contains("Package.swift manifest not found"))) {
                auditor.logAccessFailure(repositoryName, "UPLOAD", path, errorMsg, null, 400);
                return buildSwiftRegistryErrorResponse(400, errorMsg, details);
            }

            // Generic storage error (503 Service Unavailable)
            auditor.logAccessFailure(repositoryName, "UPLOAD", path,
                "Failed to store package: " + (errorMsg != null ? errorMsg : "Unknown error"), null, 503);
            return buildSwiftRegistryErrorResponse(503,
                "Failed to store package: " + (errorMsg != null ? errorMsg : "Unknown error"), details);
        }
    }

    /**
     * Handle Swift package download (GET).
     */
    private Response handleDownload(Context context) throws IOException {
        // AssetKind is put on the context attributes by earlier routing. The scope, name and
        // version attributes read below come from the same place.
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);

        log.debug("Downloading Swift package: (AssetKind: {})", assetKind);

        String repositoryName = context.getRepository().getName();

        try {
            SwiftHostedFacet facet = getSwiftHostedFacet(context);
            Content content;

            // This check sits inside the try only for layout. A null kind cannot reach the switch,
            // where it would fail, and returns 400 instead.
            if (assetKind == null) {
                log.warn("AssetKind is null for path: {}", context.getRequest().getPath());
                return buildSwiftRegistryErrorResponse(400,
                    "Asset type not determined for path: " + context.getRequest().getPath());
            }

            switch (assetKind) {
                // Variables declared in this case stay in scope for the later cases of the same
                // switch but are not initialized there, which is why the later cases assign scope,
                // name and version again instead of declaring them.
                case PACKAGE_VERSION_LIST:
                    // List all versions for a package
                    String scope = context.getAttributes().get("scope", String.class);
                    String name = context.getAttributes().get("name", String.class);

                    if (scope != null && name != null) {
                        log.debug("Generating version list for: {}/{}", scope, name);
                        // A null result from the facet means no versions exist for the package and
                        // is answered with 404. A non-null result is served as the version list.
                        content = facet.getVersionList(scope, name);

                        if (content == null) {
                            log.debug("No versions found for package: {}/{}", scope, name);
                            auditor.logAccessFailure(repositoryName, "DOWNLOAD",
                                context.getRequest().getPath(),
                                String.format("Package '%s/%s' not found", scope, name),
                                null, 404);
                            return buildSwiftRegistryErrorResponse(404,
                                String.format("Package '%s/%s' not found", scope, name),
                                createDetailsMap(scope, name, null));
                        }

                        auditor.logPackageAccessWithStatus(repositoryName, "DOWNLOAD", scope, name, null,
                            assetKind.name(), "success");
                        return buildSwiftRegistryResponse(content, assetKind, context);
                    }

                    log.warn("Missing scope or package name for version list request");
                    return buildSwiftRegistryErrorResponse(400,
                        "Missing scope or package name for version list request");

                case PACKAGE_METADATA:
                    // Get metadata for a specific version
                    scope = context.getAttributes().get("scope", String.class);
                    name = context.getAttributes().get("name", String.class);
                    String version = context.getAttributes().get("version", String.class);

                    if (scope != null && name != null && version != null) {
                        log.debug("Generating metadata for: {}/{}/{}", scope, name, version);

                        try {
                            // A missing version surfaces as an IOException rather than a null, so
                            // this try separates "not found" messages (404) from other storage
                            // failures.
                            content = facet.getMetadata(scope, name, version);
                            auditor.logPackageAccessWithStatus(repositoryName, "DOWNLOAD", scope, name, version,
                                assetKind.name(), "success");
                            return buildSwiftRegistryResponse(content, assetKind, context);
                        } catch (IOException e) {
                            // Metadata not found - return 404
                            if (e.getMessage() != null && e.getMessage().contains("not found")) {
                                log.debug("Package not found: {}/{}/{}", scope, name, version);
                                auditor.logAccessFailure(repositoryName, "DOWNLOAD",
                                    context.getRequest().getPath(),
                                    String.format("Package '%s/%s' version '%s' not found", scope, name, version),
                                    null, 404);
                                return buildSwiftRegistryErrorResponse(404,
                                    String.format("Package '%s/%s' version '%s' not found", scope, name, version),
                                    createDetailsMap(scope, name, version));
                            }
                            // Rethrown so the outer catch turns it into a 503 with its own audit
                            // entry.
                            throw e; // Re-throw if it's a different error
                        }
                    }

                    log.warn("Missing scope, package name, or version for metadata request");
                    return buildSwiftRegistryErrorResponse(400,
                        "Missing scope, package name, or version for metadata request");

                case PACKAGE_MANIFEST:
                case PACKAGE_ARCHIVE:
                    // Get specific asset
                    String path = getNormalizedPath(context);
                    Optional<Content> contentOpt = facet.get(path);

                    if (contentOpt.isPresent()) {
                        log.debug("Successfully retrieved Swift package: {}", path);
                        content = contentOpt.get();

                        // Extract scope, name, version for audit logging
                        scope = context.getAttributes().get("scope", String.class);
                        name = context.getAttributes().get("name", String.class);
                        version = context.getAttributes().get("version", String.class);

                        auditor.logPackageAccessWithStatus(repositoryName, "DOWNLOAD", scope, name, version,
                            assetKind.name(), "success");
                        return buildSwiftRegistryResponse(content, assetKind, context);
                    }

                    log.debug("Swift package not found: {}", path);
                    scope = context.getAttributes().get("scope", String.class);
                    name = context.getAttributes().get("name", String.class);
                    version = context.getAttributes().get("version", String.class);
                    // The detailed message is used only when all three coordinates are present.
                    // Otherwise the generic "Package not found" is sent, and the details map drops
                    // whichever values are null.
                    String errorMsg = (scope != null && name != null && version != null)
                        ? String.format("Package '%s/%s' version '%s' not found", scope, name, version)
                        : "Package not found";

                    auditor.logAccessFailure(repositoryName, "DOWNLOAD", path, errorMsg, null, 404);
                    return buildSwiftRegistryErrorResponse(404, errorMsg,
                        createDetailsMap(scope, name, version));

                default:
                    log.warn("Unknown or unsupported AssetKind: {}", assetKind);
                    return buildSwiftRegistryErrorResponse(400,
                        "Unsupported asset type: " + assetKind);
            }
        } catch (IOException e) {
            // Other storage errors - return 503 Service Unavailable
            log.error("Failed to download Swift package: {}", e.getMessage(), e);
            // Catches storage failures from any branch above, including the rethrown metadata
            // error, and reports them as 503.
            auditor.logAccessFailure(repositoryName, "DOWNLOAD", context.getRequest().getPath(),
                "Failed to retrieve package: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"),
                null, 503);
            return buildSwiftRegistryErrorResponse(503,
                "Failed to retrieve package: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"));
        }
    }

    /**
     * Wraps a Content and overrides its content-type to match
     * the Swift Registry specification requirements.
     */
    private Content wrapContentWithType(Content originalContent, String contentType) {
        // Create wrapped payload with correct content-type
        Payload wrappedPayload = new Payload() {
            // Stream, size and close all go to the original content, so the wrapper changes only
            // the reported type and never copies the bytes.
            @Override
            public InputStream openInputStream() throws IOException {
                return originalContent.openInputStream();
            }

            @Override
            public long getSize() {
                return originalContent.getSize();
            }

            // Returns the type passed in instead of the stored one, which is the whole purpose of
            // the wrapper.
            public String getContentType() {
                return contentType; // Use our Swift Registry compliant type
            }

            @Override
            public void close() throws IOException {
                originalContent.close();
            }
        };

        // Create Content with wrapped payload
        Content wrappedContent = new Content(originalContent, wrappedPayload);

        // Also update the content-type attribute for consistency
        if (wrappedContent.getAttributes() != null) {
            // The attribute is set as well as the payload type, so code that reads the
            // content-type attribute instead of the payload sees the same value.
            wrappedContent.getAttributes().set("content-type", contentType);
        }

        return wrappedContent;
    }

    /**
     * Build a Swift Registry compliant response with correct headers and content type.
     * Ensures content-type is set correctly for all Swift Registry requirements.
     */
    private Response buildSwiftRegistryResponse(Content content, AssetKind assetKind, Context context) {
        // Ensure content has correct content-type based on asset kind
        if (assetKind != null && content != null) {
            String expectedContentType = assetKind.getContentType();
            String actualContentType = content.getContentType();

            // Only wrap if content-type doesn't match
            if (actualContentType == null || !actualContentType.equals(expectedContentType)) {
                if (log.isDebugEnabled()) {
                    log.debug("Correcting content-type for {}: {} -> {}", assetKind, actualContentType, expectedContentType);
                }
                // Wrap content with correct content-type
                content = wrapContentWithType(content, expectedContentType);
            }
        }

        // Every successful download is a 200. Headers are added to the builder below according to
        // the asset kind.
        Response.Builder builder = new Response.Builder()
            .status(Status.success(200))
            .payload(content);

        // Set common Swift ecosystem headers
        builder.header("Content-Version", "1");

        // Set asset-specific headers
        if (assetKind != null) {
            switch (assetKind) {
                case PACKAGE_VERSION_LIST:
                    // Version list: JSON content type
                    builder.header("Content-Type", "application/json;charset=utf-8");
                    break;

                case PACKAGE_METADATA:
                    // Package metadata: JSON with link header pointing to this version
                    String host = context.getRequest().getHeaders().get("Host");
                    String scope = context.getAttributes().get("scope", String.class);
                    String name = context.getAttributes().get("name", String.class);
                    String version = context.getAttributes().get("version", String.class);

                    builder.header("Content-Type", "application/json;charset=utf-8");

                    // Link header pointing to the package version resource
                    if (host != null && scope != null && name != null && version != null) {
                        String resourcePath = String.format("/%s/%s/%s", scope, name, version);
                        builder.header("Link",
                            String.format("<https://%s%s>; rel=\"latest-version\"", host, resourcePath));
                    }
                    break;

                case PACKAGE_MANIFEST:
                    // Package.swift manifest: text/x-swift with swift-version from request
                    String swiftVersion = context.getRequest().getParameters().get("swift-version");

                    // Default to 5.7 if not specified
                    if (swiftVersion == null || swiftVersion.isEmpty()) {
                        // When the parameter is absent or empty the name becomes
                        // "Package@swift-5.7.swift". A request with swift-version=5.9 gets
                        // "Package@swift-5.9.swift".
                        swiftVersion = "5.7";
                    }

                    builder.header("Content-Type", "text/x-swift;charset=utf-8");
                    builder.header("Content-Disposition",
                        String.format("inline; filename=\"Package@swift-%s.swift\"", swiftVersion));
                    break;

                case PACKAGE_ARCHIVE:
                    // Package archive: ZIP with version from asset path
                    String zipVersion = context.getAttributes().get("version", String.class);

                    builder.header("Content-Type", "application/zip");
                    builder.header("Accept-Ranges", "bytes");
                    // The Cache-Control value is whatever SwiftConstants.PUBLIC_IMMUTABLE turns
                    // into as a string.
                    builder.header("Cache-Control", String.valueOf(SwiftConstants.PUBLIC_IMMUTABLE));

                    // With version "1.2.0" the download is named "1.2.0.zip". Without a version
                    // attribute, no Content-Disposition header is sent.
                    if (zipVersion != null) {
                        builder.header("Content-Disposition",
                            String.format("attachment; filename=\"%s.zip\"", zipVersion));
                    }
                    break;

                default:
                    // Other types: Default to JSON
                    builder.header("Content-Type", "application/json;charset=utf-8");
                    break;
            }
        } else {
            // Fallback to JSON if asset kind is unknown
            builder.header("Content-Type", "application/json;charset=utf-8");
        }

        return builder.build();
    }

    /**
     * Build a Swift Registry compliant error response.
     * All error responses use Content-Type: application/problem+json.
     *
     * @param statusCode HTTP status code
     * @param errorMessage Error message
     * @return Swift Registry compliant error response
     */
    private Response buildSwiftRegistryErrorResponse(int statusCode, String errorMessage) {
        // Passing null details means the body carries only the error code and message.
        return buildSwiftRegistryErrorResponse(statusCode, errorMessage, null);
    }

    /**
     * Build a Swift Registry compliant error response with additional details.
     *
     * @param statusCode HTTP status code
     * @param errorMessage Error message
     * @param details Additional error details (optional)
     * @return Swift Registry compliant error response
     */
    private Response buildSwiftRegistryErrorResponse(int statusCode, String errorMessage,
                                                      Map<String, Object> details) {
        // For a 404 with scope and name, the body serializes to an object with "error" set to
        // "NOT_FOUND", "message" set to the text, and a "details" object holding scope and name.
        Map<String, Object> responseBody = new HashMap<>();

        // Map status code to Swift Registry error code
        String errorCode = getErrorCodeFromStatus(statusCode);
        responseBody.put("error", errorCode);
        responseBody.put("message", errorMessage);

        // An empty details map, as createDetailsMap returns when all coordinates are null, is left
        // out of the body rather than sent as an empty object.
        if (details != null && !details.isEmpty()) {
            responseBody.put("details", details);
        }

        // The message goes both into the status line reason and into the JSON body. The JSON is
        // built with a fresh Gson for each call.
        return new Response.Builder()
            .status(Status.failure(statusCode, errorMessage))
            .header("Content-Version", "1")
            .header("Content-Type", "application/problem+json")
            .header("Content-Language", "en")
            .payload(new StringPayload(new Gson().toJson(responseBody), "application/problem+json"))
            .build();
    }

    /**
     * Map HTTP status code to Swift Registry error code.
     */
    private String getErrorCodeFromStatus(int statusCode) {
        // The handler's own callers pass only 400, 404, 409 and 503. Any status outside the listed
        // ones, such as 405, maps to the generic "ERROR".
        switch (statusCode) {
            case 400:
                return "BAD_REQUEST";
            case 404:
                return "NOT_FOUND";
            case 409:
                return "CONFLICT";
            case 500:
                return "INTERNAL_SERVER_ERROR";
            case 503:
                return "SERVICE_UNAVAILABLE";
            default:
                return "ERROR";
        }
    }

    /**
     * Create details map for error responses.
     */
    private Map<String, Object> createDetailsMap(String scope, String name, String version) {
        // Null coordinates are skipped instead of being stored as null values, so the serialized
        // details list only the fields that are known.
        Map<String, Object> details = new HashMap<>();
        if (scope != null) {
            details.put("scope", scope);
        }
        if (name != null) {
            details.put("name", name);
        }
        if (version != null) {
            details.put("version", version);
        }
        return details;
    }

    /**
     * Validate that request has proper Content-Type for Swift package uploads.
     * Content-Type must be application/zip or multipart/form-data.
     *
     * @return true if Content-Type is valid or not specified, false if invalid
     */
    private boolean isValidContentType(Context context) {
        String contentType = context.getRequest().getHeaders().get("Content-Type");

        // A missing or empty header counts as valid. The multipart prefix is accepted here as
        // well, though handleUpload only calls this for non-multipart requests.
        if (StringUtils.isNotEmpty(contentType)) {
            // Accept application/zip or multipart/form-data
            if (!contentType.contains("application/zip") &&
                !contentType.startsWith("multipart/form-data")) {
                log.warn("Invalid Content-Type for Swift package upload: {}", contentType);
                return false;
            }
        }

        return true;
    }

    /**
     * Extract ZIP file from multipart/form-data request.
     * Iterates through multipart parts to find and return the ZIP content.
     * Handles cases where parts may not have proper Content-Type headers.
     *
     * @param request The request to extract from
     * @return Payload containing the ZIP data, or null if not found
     */
    private Payload extractZipFromMultipart(Request request) {
        // Any exception while reading parts is logged and turned into null, which handleUpload
        // reports as a 400 extraction failure.
        try {
            // Get all multipart parts
            Iterable<PartPayload> parts = request.getMultiparts();

            if (parts == null) {
                log.warn("Request marked as multipart but getMultiparts() returned null");
                return null;
            }

            // Look for explicitly marked ZIP files
            PartPayload fallbackPart = null;

            // Parts are examined in order. The first part that looks like a ZIP, judged by content
            // type or by a name ending in ".zip", is returned at once, and the parts after it are
            // never examined.
            for (final PartPayload part : parts) {
                final String partContentType = part.getContentType();
                final String fileName = part.getName();
                final String fieldName = part.getFieldName();
                final boolean isFormField = part.isFormField();

                log.debug("Examining multipart part: fieldName={}, fileName={}, contentType={}, isFormField={}",
                    fieldName, fileName, partContentType, isFormField);

                // Check if this part is a ZIP file by content type or file extension
                if ((partContentType != null && (
                        partContentType.contains("application/zip") ||
                        partContentType.contains("application/octet-stream") ||
                        partContentType.contains("application/x-zip-compressed"))) ||
                    (fileName != null && fileName.toLowerCase().endsWith(".zip"))) {

                    log.info("Found ZIP part in multipart upload: fieldName={}, fileName={}, contentType={}, isFormField={}",
                        fieldName, fileName, partContentType, isFormField);
                    return part;
                }

                // Keep track of first part with filename as fallback
                if (fallbackPart == null && fileName != null && !fileName.isEmpty()) {
                    fallbackPart = part;
                }
            }

            // Use fallback if no explicit ZIP part found
            if (fallbackPart != null) {
                log.warn("No explicit ZIP part found, using first part with filename: fieldName={}, fileName={}, isFormField={}",
                    fallbackPart.getFieldName(), fallbackPart.getName(), fallbackPart.isFormField());
                return fallbackPart;
            }

            // Reached when no part has a ZIP type, a ".zip" name, or any name at all.
            log.error("No file parts found in multipart upload. All parts appear to be text-only form fields.");
            return null;

        } catch (Exception e) {
            log.error("Failed to extract ZIP from multipart request", e);
            return null;
        }
    }

    /**
     * Handle Swift package delete (DELETE).
     * Successful deletion returns 204 No Content.
     */
    private Response handleDelete(Context context) throws IOException {
        // The delete target is resolved the same way as manifest and archive downloads. Without an
        // AssetKind, it falls back to the raw request path.
        String path = getNormalizedPath(context);
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);
        String repositoryName = context.getRepository().getName();

        log.info("Deleting Swift package: {}", path);

        try {
            SwiftHostedFacet facet = getSwiftHostedFacet(context);
            boolean deleted = facet.delete(path);

            // The delete outcome is audited before branching, so a miss is recorded twice: once
            // here with deleted=false and once below as a 404 access failure.
            auditor.logPackageDelete(repositoryName, path,
                assetKind != null ? assetKind.name() : null, deleted);

            if (deleted) {
                log.info("Successfully deleted Swift package: {}", path);
                // Unlike the upload and download paths, delete responses come from the
                // HttpResponses helpers and carry no problem+json body.
                return HttpResponses.noContent();
            } else {
                log.debug("Swift package not found for deletion: {}", path);
                auditor.logAccessFailure(repositoryName, "DELETE", path, "Package not found", null, 404);
                return HttpResponses.notFound();
            }
        } catch (IOException e) {
            log.error("Failed to delete Swift package: {}", e.getMessage(), e);
            auditor.logAccessFailure(repositoryName, "DELETE", path,
                "Failed to delete package: " + e.getMessage(), null, 503);
            return HttpResponses.serviceUnavailable("Failed to delete package");
        }
    }

    private SwiftHostedFacet getSwiftHostedFacet(Context context) {
        // Looked up on each call from the request's repository, so the handler never holds a facet
        // of its own.
        return context.getRepository().facet(SwiftHostedFacet.class);
    }

    /**
     * Get normalized path for the current request based on AssetKind.
     */
    private String getNormalizedPath(Context context) {
        // Coordinates are passed to buildAssetPath as parsed, without the lowercasing that
        // handleUpload applies before storing.
        SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);

        if (assetKind != null) {
            return SwiftPathParser.buildAssetPath(
                assetKind,
                coords.getScope(),
                coords.getPackageName(),
                coords.getVersion()
            );
        }

        // Fallback for store operations that don't have AssetKind
        return context.getRequest().getPath();
    }

    /**
     * Build the package ZIP path for hosted repository storage.
     */
    private String buildPackagePath(SwiftPathParser.PackageCoordinates coords) {
        // Builds the same "/scope/name/version.zip" shape as handleUpload, but from the
        // coordinates as given and without lowercasing them.
        return String.format("/%s/%s/%s.zip",
            coords.getScope(),
            coords.getPackageName(),
            coords.getVersion());
    }
}
