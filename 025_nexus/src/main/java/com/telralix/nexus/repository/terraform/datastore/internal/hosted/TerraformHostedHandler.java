/*
 * Accepts uploads of Terraform module archives and stores them in the hosted repository. handle
 * delegates to doPutModule and turns IllegalArgumentException and InvalidContentException into 400
 * responses; any other exception leaves handle unchanged. doPutModule checks the payload, then
 * parses the request path with TerraformPathParser into namespace, name, provider, version and
 * filename, and requires all five to be non-blank. It then passes them to
 * TerraformContentValidator and, only if that does not throw, stores the payload through the
 * repository's TerraformHostedFacet and answers 201 Created.
 */
package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.terraform.internal.TerraformContentValidator;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformHostedFacet;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.InvalidContentException;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

/**
 * Terraform hosted handler for write operations (PUT/upload).
 * Handles module uploads via PUT requests.
 */
@Component
@Singleton
public class TerraformHostedHandler extends ComponentSupport implements Handler {

    /**
     * Held by a singleton handler, so one validator instance serves every upload request; the
     * handler itself keeps no per-request fields.
     */
    private final TerraformContentValidator contentValidator;

    @Inject
    public TerraformHostedHandler(final TerraformContentValidator contentValidator) {
        // Failing here on null surfaces a wiring problem when the bean is created rather than on
        // the first upload.
        this.contentValidator = Preconditions.checkNotNull(contentValidator);
    }

    @Override
    public Response handle(final Context context) throws Exception {
        // Only the two exception types below become 400; anything else thrown by doPutModule, for
        // example an IOException from storage, propagates out of handle unchanged.
        try {
            return doPutModule(context);
        } catch (final IllegalArgumentException e) {
            // Malformed request or invalid input - return 400 Bad Request
            log.info("Bad request for module upload: {}", e.getMessage());
            // The stack trace goes to debug only, so the info log carries one short line per
            // rejected upload.
            log.debug("Module upload error details", e);
            // The exception message becomes the 400 body, so messages thrown in doPutModule are
            // what the client sees.
            return HttpResponses.badRequest(e.getMessage());
        } catch (final InvalidContentException e) {
            // Invalid content detected during validation - return 400 Bad Request
            log.info("Invalid content for module upload: {}", e.getMessage());
            log.debug("Module validation error details", e);
            return HttpResponses.badRequest(e.getMessage());
        }
    }

    /**
     * Handle PUT request for module upload.
     * Validates the request path, validates content, and stores the module archive.
     */
    private Response doPutModule(final Context context) throws Exception {
        // A null context throws NullPointerException, which handle does not catch, so it never
        // becomes a 400.
        Preconditions.checkNotNull(context);

        String path = context.getRequest().getPath();
        Payload payload = context.getRequest().getPayload();

        // Validate payload exists
        if (payload == null) {
            // Thrown as IllegalArgumentException so that handle maps a missing body to 400.
            throw new IllegalArgumentException("Request payload is required");
        }

        // 0 means empty file and is rejected, -1 means size unknown and is only logged
        long payloadSize = payload.getSize();
        // A PUT with Content-Length 0 stops here with 400; a size of -1 only logs a warning and
        // the upload continues.
        if (payloadSize == 0) {
            log.debug("Rejecting PUT request with empty payload (size=0) for path: {}", path);
            throw new IllegalArgumentException(
                "Request payload cannot be empty. Use HEAD or GET to check if a resource exists.");
        } else if (payloadSize == -1) {
            log.warn("Received PUT request with unknown payload size (size=-1) for path: {}. " +
                "This may indicate a streaming issue.", path);
        }

        // Parse the path to extract module coordinates
        TerraformPathParser parser = new TerraformPathParser();
        // The parser is created per request; an empty Optional means the path did not fit the
        // parser's module layout.
        Optional<TerraformPathParser.ParsedPath> parsedPathOpt = parser.parse(path);

        if (!parsedPathOpt.isPresent()) {
            throw new IllegalArgumentException("Invalid Terraform module path: " + path);
        }

        TerraformPathParser.ParsedPath parsedPath = parsedPathOpt.get();
        String namespace = parsedPath.getNamespace();
        String name = parsedPath.getName();
        String provider = parsedPath.getProvider();
        String version = parsedPath.getVersion();
        // A parsed path can still carry empty or whitespace-only parts, which isBlank treats the
        // same as null, so they are checked before use.
        String filename = parsedPath.getFilename();

        // Verify we have all required components
        if (StringUtils.isBlank(namespace) || StringUtils.isBlank(name)
                || StringUtils.isBlank(provider) || StringUtils.isBlank(version)
                || StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("Missing required path parameters. " +
                "Expected: /v1/modules/{namespace}/{name}/{provider}/{version}/{filename}");
        }

        // Validate module upload
        this.contentValidator.validateModuleUpload(namespace, name, provider, version, filename);

        // Store the module using the facet
        TerraformHostedFacet hostedFacet = context.getRepository().facet(TerraformHostedFacet.class);
        // This runs only after validateModuleUpload has returned, so a rejected upload never
        // reaches storage; the payload is handed to the facet as received.
        hostedFacet.putModule(namespace, name, provider, version, filename, payload);

        // 201 Created with no body; a storage failure above would have thrown before this point.
        return HttpResponses.created();
    }
}
