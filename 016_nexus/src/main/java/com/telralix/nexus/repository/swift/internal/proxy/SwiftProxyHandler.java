/*
 * Wraps the base proxy handler so every failure reaches the Swift client as an
 * application/problem+json response. `handle` rejects IDENTIFIERS requests that lack a `url` query
 * parameter, then passes the request to the base handler. It maps exceptions thrown there to a 404
 * when the cause chain shows a missing Git repository, and to a 500 otherwise.
 * `buildPayloadResponse` builds 200 responses whose headers depend on the request's AssetKind
 * attribute.
 */
package com.telralix.nexus.repository.swift.internal.proxy;

import com.google.common.collect.ArrayListMultimap;
import com.google.gson.Gson;
import com.telralix.nexus.repository.swift.internal.AssetKind;
import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;
import com.telralix.nexus.repository.swift.internal.util.SwiftPathParser;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.errors.TransportException;
import org.sonatype.nexus.repository.proxy.BypassHttpErrorException;
import org.sonatype.nexus.repository.proxy.ProxyHandler;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a fresh instance for each injection point instead of sharing
 * one singleton.
 */
@Scope("prototype")
@Component
public class SwiftProxyHandler extends ProxyHandler {
    /**
     * Returns a response instead of throwing: a validation failure returns a 400 response before
     * the base handler runs, and any exception from the base handler becomes a 404 or 500
     * response.
     */
    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        try {
            // Validate IDENTIFIERS requests have required URL parameter
            AssetKind assetKind = context.getAttributes().get(AssetKind.class);
            // Only IDENTIFIERS requests are validated; a null or other asset kind fails this
            // comparison and goes straight to the base handler.
            if (assetKind == AssetKind.IDENTIFIERS) {
                String url = context.getRequest().getParameters().get("url");
                // An empty value counts as missing, so `/identifiers?url=` gets the same 400 as
                // `/identifiers`.
                if (url == null || url.isEmpty()) {
                    String errorMsg = "Invalid IDENTIFIERS request. Missing required 'url' query parameter. " +
                            "Expected format: /identifiers?url=<git-repository-url>.";
                    return buildHttpErrorResponse(new BypassHttpErrorException(400, errorMsg, ArrayListMultimap.create()));
                }
            }
            return super.handle(context);
        } catch (Exception e) {
            // Detect and convert package not found errors (404)
            if (isPackageNotFoundError(e)) {
                // A missing package is logged at debug level, unlike the error-level logging kept
                // for the 500 path.
                log.debug("Package not found, returning 404");
                String errorMsg = extractPackageNotFoundMessage(e, context);
                return buildHttpErrorResponse(new BypassHttpErrorException(404, errorMsg, ArrayListMultimap.create()));
            }

            log.error("Exception thrown swift proxy handler handle  {}", e.getMessage(), e);
            // The detail is the root cause's message in ExceptionUtils form, for example
            // "IOException: Connection reset", not the outermost exception's message.
            return buildHttpErrorResponse(new BypassHttpErrorException(500, ExceptionUtils.getRootCauseMessage(e), ArrayListMultimap.create()));
        }
    }

    /**
     * Walks the whole cause chain, so a TransportException wrapped several layers deep still
     * matches. Messages on other exception types are ignored, and the substring tests are
     * case-sensitive, so "Not Found" does not match.
     */
    private boolean isPackageNotFoundError(Exception e) {
        // Check exception chain for package not found indicators
        Throwable cause = e;
        
        while (cause != null) {
            if (cause instanceof TransportException) {
                String message = cause.getMessage();
                if (message != null) {
                    // Check for various "not found" indicators from Git operations
                    if (message.contains("not found") ||
                        message.contains("Repository not found") ||
                        message.contains("does not exist")) {
                        return true;
                    }
                    // A missing credentials provider is also treated as a missing package
                    if (message.contains("Authentication is required but no CredentialsProvider has been registered")) {
                        return true;
                    }
                }
            }
            // The loop stops once getCause returns null; if no TransportException in the chain has
            // a matching message, the result is false.
            cause = cause.getCause();
        }
        
        return false;
    }

    /**
     * Names the package only when both the "scope" and "name" attributes are set, for example
     * scope "apple" and name "swift-nio" give "Package apple/swift-nio not found"; if either is
     * missing, the generic text is used.
     */
    private String extractPackageNotFoundMessage(Exception e, Context context) {
        // Try to extract package name from request attributes
        String scope = context.getAttributes().get("scope", String.class);
        String packageName = context.getAttributes().get("name", String.class);
        
        if (scope != null && packageName != null) {
            return String.format("Package %s/%s not found", scope, packageName);
        }
        
        return "Package not found";
    }

    /**
     * Build an HTTP error response with the required Swift headers.
     *
     * @param proxyErrorsException the exception containing the error details
     * @return properly formatted error response with headers
     */
    protected Response buildHttpErrorResponse(final BypassHttpErrorException proxyErrorsException) {

        // The body has a single field, so a 404 serialises as {"detail":"Package not found"}.
        Map<String, String> responseBody = new HashMap<>();
        responseBody.put("detail", proxyErrorsException.getReason());

        // Headers carried by the exception are copied first and the fixed Swift headers are added
        // after them; every caller in this class passes an empty multimap.
        return new Response.Builder()
                .status(Status.failure(proxyErrorsException.getStatusCode()))
                .headers(new Headers(proxyErrorsException.getHeaders()))
                .header("Content-Version", "1")
                .header("Content-Type", "application/problem+json")
                .header("Content-Language", "en")
                .payload(new StringPayload(new Gson().toJson(responseBody), "application/problem+json"))
                .build();
    }

    /**
     * Always answers 200 and always sets Content-Version 1; only the content headers vary with the
     * asset kind.
     */
    protected Response buildPayloadResponse(final Context context, final Payload payload) {
        Response.Builder builder = new Response.Builder()
                .status(Status.success(200))
                .payload(payload);
        builder.header("Content-Version", "1");

        // A request with no AssetKind attribute skips the switch and gets plain JSON.
        AssetKind assetKind = context.getAttributes().get(AssetKind.class);
        if (assetKind != null) {
            switch (assetKind) {
                case IDENTIFIERS:
                    builder.header("Content-Type", "application/json;charset=utf-8");
                    break;
                case PACKAGE_VERSION_LIST:
                    builder.header("Content-Type", "application/json;charset=utf-8");
                    break;
                case PACKAGE_METADATA:
                    // The Link header is added only when the request has a Host header; its path
                    // uses the scope, name and version that SwiftPathParser extracts from the
                    // request.
                    String host = context.getRequest().getHeaders().get("Host");
                    SwiftPathParser.PackageCoordinates coords = SwiftPathParser.extractCoordinates(context);
                    builder.header("Content-Type", "application/json;charset=utf-8");
                    if (host != null) {
                        builder.header("Link", String.format("<https://%s/%s/%s/%s>; rel=\"latest-version\"", 
                                host, coords.getScope(), coords.getPackageName(), coords.getVersion()));
                    }
                    break;
                case PACKAGE_MANIFEST:
                    // Sets the manifest file name: with no parameter the name is
                    // Package@swift-5.7.swift, and with swift-version=5.9 it is
                    // Package@swift-5.9.swift.
                    String swiftVersion = context.getRequest().getParameters().get("swift-version");
                    if (swiftVersion == null || swiftVersion.isEmpty()) {
                        swiftVersion = "5.7";
                    }
                    builder.header("Content-Type", "text/x-swift;charset=utf-8");
                    builder.header("Content-Disposition", String.format("inline; filename=\"Package@swift-%s.swift\"", swiftVersion));
                    break;
                case PACKAGE_ARCHIVE:
                    // The archive file name comes from the "version" request attribute, so version
                    // 1.2.0 is served as attachment "1.2.0.zip".
                    String zipVersion = context.getAttributes().get("version", String.class);
                    builder.header("Content-Type", "application/zip");
                    builder.header("Accept-Ranges", "bytes");
                    builder.header("Cache-Control", String.valueOf(SwiftConstants.PUBLIC_IMMUTABLE));
                    builder.header("Content-Disposition", String.format("attachment; filename=\"%s.zip\"", zipVersion));
                    break;
                default:
                    builder.header("Content-Type", "application/json;charset=utf-8");
                    break;
            }
        } else {
            builder.header("Content-Type", "application/json;charset=utf-8");
        }
        return builder.build();
    }
}
