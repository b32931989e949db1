/*
 * Answers Terraform module download requests for hosted repositories with 204 No Content and an
 * X-Terraform-Get header naming the archive's URL. handle strips any token from the path and
 * matches the rest against MODULE_PATH_PATTERN to get four coordinates. It then asks
 * TerraformArchiveFinder for a stored archive under those coordinates. The URL is built from
 * BaseUrlHolder, the repository name, the token taken from the unstripped path, and the
 * coordinates plus the found filename. A path that does not match, or a missing archive, gives
 * 404; an IOException during lookup is logged and also ends as 404.
 */
package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler for generating module download metadata responses on-demand for hosted repositories.
 * Returns 204 No Content with X-Terraform-Get header pointing to the actual module download URL.
 * The URL is built from the configured base URL, the repository name and any token found in the
 * request path, rather than being stored at upload time.
 */
@Component
@Scope("prototype")
public class TerraformHostedModuleMetadataHandler implements Handler {

    private static final Logger log = LoggerFactory.getLogger(TerraformHostedModuleMetadataHandler.class);
    private static final String X_TERRAFORM_GET_HEADER = "X-Terraform-Get";
    /**
     * Each group excludes '/', so one group matches exactly one segment and the path must end in
     * /download; for /v1/modules/acme/vpc/aws/1.2.0/download the groups are acme, vpc, aws and
     * 1.2.0.
     */
    private static final Pattern MODULE_PATH_PATTERN = Pattern.compile(
        "^/v1/modules/([^/]+)/([^/]+)/([^/]+)/([^/]+)/download$");

    private final TerraformProviderMetadataGenerator metadataGenerator;

    @Inject
    public TerraformHostedModuleMetadataHandler(
            @Named final TerraformProviderMetadataGenerator metadataGenerator) {
        this.metadataGenerator = metadataGenerator;
    }

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        String path = context.getRequest().getPath();
        // The pattern has no token segment, so the token must be removed before matching; the
        // original path is read again later to recover the token for the URL.
        path = TerraformTokenUtils.stripTokenFromModulePath(path);

        log.debug("Handling module download request for path: {}", path);

        // A null result means the stripped path did not match the pattern.
        ModuleCoordinates coords = parseModulePath(path);
        if (coords == null) {
            log.warn("Failed to parse module path: {}", path);
            return HttpResponses.notFound();
        }

        // An empty result covers both a missing archive and a lookup IOException, so the client
        // gets 404 in both cases.
        Optional<String> filenameOpt = findModuleArchive(context, coords);
        if (filenameOpt.isEmpty()) {
            log.debug("Module archive not found for: {}/{}/{}/{}",
                coords.namespace, coords.name, coords.provider, coords.version);
            return HttpResponses.notFound();
        }

        String filename = filenameOpt.get();
        log.debug("Found module archive with filename: {}", filename);

        String downloadUrl = generateModuleDownloadUrl(context, coords, filename);
        log.debug("Generated module download URL on-demand: {}", downloadUrl);

        // The body stays empty; the client is expected to fetch the archive from the URL in the
        // header.
        Response response = HttpResponses.noContent();
        response.getHeaders().set(X_TERRAFORM_GET_HEADER, downloadUrl);
        return response;
    }

    private ModuleCoordinates parseModulePath(String path) {
        Matcher matcher = MODULE_PATH_PATTERN.matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        return new ModuleCoordinates(
            matcher.group(1),
            matcher.group(2),
            matcher.group(3),
            matcher.group(4)
        );
    }

    private Optional<String> findModuleArchive(Context context, ModuleCoordinates coords) {
        // For acme/vpc/aws/1.2.0 this gives the base name acme-vpc-aws_1.2.0 and the folder
        // /v1/modules/acme/vpc/aws/1.2.0/, which are passed to the finder to locate the actual
        // filename.
        String baseFilename = String.format("%s-%s-%s_%s",
            coords.namespace, coords.name, coords.provider, coords.version);
        String basePath = String.format("/v1/modules/%s/%s/%s/%s/",
            coords.namespace, coords.name, coords.provider, coords.version);

        TerraformContentFacet contentFacet = context.getRepository().facet(TerraformContentFacet.class);
        try {
            return TerraformArchiveFinder.findArchiveFilename(contentFacet, basePath, baseFilename);
        } catch (IOException e) {
            // The error is swallowed here so that a storage read failure answers 404 instead of
            // failing the request.
            log.error("Error checking for module archive existence: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    private String generateModuleDownloadUrl(Context context, ModuleCoordinates coords, String filename)
            throws IOException {
        // A null or whitespace-only base URL raises IllegalStateException, which handle does not
        // catch, so the request fails rather than returning a header without a host.
        String baseUrl = BaseUrlHolder.get();
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IllegalStateException("Base URL is not configured");
        }
        String repositoryName = context.getRepository().getName();
        // Read from the request again because handle only holds the stripped copy, and that copy
        // no longer contains the token.
        String requestPath = context.getRequest().getPath();
        String token = TerraformTokenUtils.extractTokenFromModulePath(requestPath);
        // The last argument joins the coordinates and the found filename, e.g. acme/vpc/aws/1.2.0/
        // followed by the archive name; the base URL, repository name, "v1/modules" and token are
        // combined with it by constructUrl.
        return TerraformTokenUtils.constructUrl(
            baseUrl,
            repositoryName,
            "v1/modules",
            token,
            String.format("%s/%s/%s/%s/%s",
                coords.namespace, coords.name, coords.provider, coords.version, filename)
        );
    }

    /**
     * Immutable holder for the four segments matched by MODULE_PATH_PATTERN; its fields are read
     * directly within this class.
     */
    private static class ModuleCoordinates {
        final String namespace;
        final String name;
        final String provider;
        final String version;

        ModuleCoordinates(String namespace, String name, String provider, String version) {
            this.namespace = namespace;
            this.name = name;
            this.provider = provider;
            this.version = version;
        }
    }
}
