/*
 * Returns the .nuspec manifest of a stored package version as XML. handle checks that the two
 * package id tokens in the route agree, then fetches the package file through NugetV3HostedFacet.
 * getManifestFromContent reads that file as a zip archive to pull out the manifest text. A token
 * mismatch, a missing package or an archive with no manifest entry gives 404, and an IOException
 * while reading gives 500 naming the id and version.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NugetPackageManifestHandler
  extends ComponentSupport
  implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Map<String, String> tokens =
        context.getAttributes().get(TokenMatcher.State.class).getTokens();

    try {
      validateTokens(tokens, context.getRequest().getPath());
    }
    // Throws indirectly.
    catch (IllegalArgumentException e) {
      return new Response.Builder()
        .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
        .build();
    }

    String packageId = tokens.get("package_id");
    String version = tokens.get("package_version");

    Optional<Content> content = context.getRepository()
      .facet(NugetV3HostedFacet.class)
      .getAssetContent(packageId, version);

    if (!content.isPresent()) {
      return new Response.Builder()
        .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
        .build();
    }

    // A read failure and an archive without a manifest are kept apart: the first throws and
    // becomes 500, while the second yields null and becomes 404.
    String manifest;
    try {
      manifest = getManifestFromContent(content.get());
    }
    catch (IOException e) {
      String errorString = String.format(
        "Internal error retrieving manifest file for package ID %s with version %s.",
        packageId,
        version);

      return new Response.Builder()
        .status(new Status(false, 500, errorString))
        .build();
    }

    if (manifest != null) {
      StringPayload plainTextPayload = new StringPayload(manifest, "application/xml");
      return new Response.Builder()
        .status(new Status(true, HttpStatus.OK))
        .payload(plainTextPayload)
        .build();
    }
    else {
      return new Response.Builder()
        .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
        .build();
    }
  }

  /**
   * Walks the archive entries in order and returns the first whose name ends in .nuspec, read
   * fully as UTF-8; reading the ZipInputStream after getNextEntry yields only that entry's bytes.
   * The try-with-resources blocks close both streams on every exit path, including the early
   * return.
   */
  private String getManifestFromContent(Content content) throws IOException {
    try (InputStream inputStream = content.openInputStream()) {
      try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
        ZipEntry entry;

        while ((entry = zipInputStream.getNextEntry()) != null) {
          if (entry.getName().endsWith(".nuspec")) {
            return IOUtils.toString(zipInputStream, StandardCharsets.UTF_8);
          }
        }

        return null;
      }
    }
  }

  /**
   * The route carries the package id twice, as package_id and package_id_2. Any difference, even
   * in letter case, since equals is case-sensitive (Foo vs foo), logs the path and throws, so
   * handle answers 404.
   */
  private void validateTokens(Map<String, String> tokens, String path) {
    String packageId = tokens.get("package_id");
    String otherPackageId = tokens.get("package_id_2");

    if (!packageId.equals(otherPackageId)) {
      log.error("Requested package attributes do not match: " + path);
      throw new IllegalArgumentException();
    }
  }
}
