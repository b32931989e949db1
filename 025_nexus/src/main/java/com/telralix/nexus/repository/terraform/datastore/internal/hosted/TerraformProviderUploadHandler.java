package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.telralix.nexus.repository.terraform.internal.TerraformContentValidator;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformHostedFacet;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.InvalidContentException;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.stereotype.Component;

/**
 * Handler for Terraform provider binary uploads
 * This handler routes provider uploads through TerraformHostedFacet.putProvider()
 * which handles metadata generation (versions.json, SHA256SUMS, SHA256SUMS.sig)
 */
@Component
public class TerraformProviderUploadHandler extends ComponentSupport implements Handler {

  private static final Logger log = LoggerFactory.getLogger(TerraformProviderUploadHandler.class);

  private final TerraformContentValidator contentValidator;

  @Inject
  public TerraformProviderUploadHandler(final TerraformContentValidator contentValidator) {
    this.contentValidator = contentValidator;
  }

  /**
   * Tokens absent from the match arrive as null and are passed on to validation as-is.
   */
  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // Extract path parameters from URL
    // Expected path: /v1/providers/{namespace}/{type}/{version}/download/{os}/{architecture}/{filename}
    // Token names: namespace, type, version, os, arch

    var tokenState = context.getAttributes().require(TokenMatcher.State.class);
    String namespace = tokenState.getTokens().get("namespace");
    String type = tokenState.getTokens().get("type");
    String version = tokenState.getTokens().get("version");
    String os = tokenState.getTokens().get("os");
    // The route token is "arch". The other classes call the same value "architecture".
    String arch = tokenState.getTokens().get("arch");  // Uses "arch" not "architecture"

    // Get payload
    Payload payload = context.getRequest().getPayload();
    // Rejected with 400 before any validation or storage happens.
    if (payload == null) {
      return HttpResponses.badRequest("Request payload is required");
    }

    // Get filename from Content-Disposition header or infer from original path
    String filename = extractFilename(context);
    // The filename is only validated and logged. putProvider does not receive it.
    if (filename == null || filename.isBlank()) {
      return HttpResponses.badRequest("Filename is required in Content-Disposition header or URL");
    }

    log.info("Uploading Terraform provider: namespace={}, type={}, version={}, os={}, arch={}, filename={}",
             namespace, type, version, os, arch, filename);
    log.info("Repository: {}", context.getRepository().getName());

    // Only InvalidContentException maps to 400, and IOException to 503 with a fixed message. Any
    // other exception propagates out of handle.
    try {
      // Validate provider upload parameters
      contentValidator.validateProviderUpload(namespace, type, version, os, arch, filename);

      // Use TerraformHostedFacet to upload provider with metadata generation
      log.info("Uploading provider via TerraformHostedFacet to trigger metadata generation");

      // Get the TerraformHostedFacet from repository
      TerraformHostedFacet hostedFacet = context.getRepository().facet(TerraformHostedFacet.class);

      // Upload provider through facet
      hostedFacet.putProvider(namespace, type, version, os, arch, payload);

      log.info("Successfully uploaded Terraform provider with metadata generation");

      return HttpResponses.created();
    } catch (InvalidContentException e) {
      log.warn("Invalid provider upload: {}", e.getMessage());
      return HttpResponses.badRequest(e.getMessage());
    } catch (IOException e) {
      log.error("Failed to upload provider: {}", e.getMessage(), e);
      return HttpResponses.serviceUnavailable("Failed to store provider binary");
    }
  }

  /**
   * Extract filename from Content-Disposition header or URL path
   */
  private String extractFilename(final Context context) {
    // Try Content-Disposition header first
    // Example: Content-Disposition: form-data; name="fieldName"; filename="file.zip"
    String contentDisposition = context.getRequest().getHeaders().get("Content-Disposition");
    // The header takes precedence over the URL. Example: `form-data; name="file";
    // filename="p.zip"` yields `p.zip`.
    if (contentDisposition != null && !contentDisposition.isBlank()) {
      // Parse filename from Content-Disposition header
      if (contentDisposition.contains("filename=")) {
        // Everything after the first "filename=" is kept, including any parameters that follow it.
        String[] parts = contentDisposition.split("filename=");
        if (parts.length > 1) {
          String filename = parts[1].trim();
          // Remove quotes if present
          if (filename.startsWith("\"") && filename.endsWith("\"")) {
            // Quotes are removed only when present at both ends.
            filename = filename.substring(1, filename.length() - 1);
          }
          return filename;
        }
      }
    }

    // Fall back to extracting from URL path
    // The URL should contain the filename as the last segment
    String path = context.getRequest().getPath();
    // Example: "/v1/providers/ns/widget/1.0.0/download/linux/amd64/p.zip" yields "p.zip". A path
    // ending in "/" yields null.
    int lastSlash = path.lastIndexOf('/');
    if (lastSlash >= 0 && lastSlash < path.length() - 1) {
      return path.substring(lastSlash + 1);
    }

    return null;
  }

  private String buildProviderPath(
      final String namespace,
      final String type,
      final String version,
      final String os,
      final String architecture,
      final String filename) {
    return String.format("/v1/providers/%s/%s/%s/download/%s/%s/%s",
                        namespace, type, version, os, architecture, filename);
  }
}
