/*
 * Serves the stored file of one package version from a hosted NuGet repository. handle reads the
 * route tokens and has validateTokens check that the combined id-plus-version token agrees with
 * the separate id and version tokens. It then asks NugetV3HostedFacet for the asset and returns
 * it. A failed check and a missing asset both give the same 404.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Provide the contents of a package in a NuGet repository.
 */
@Component
@Scope("prototype")
public class NugetPackageContentHandler
  extends ComponentSupport
  implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // The TokenMatcher state holds the tokens captured when the request path was matched;
    // package_id, package_version and package_id_plus_package_version are all read from it below.
    Map<String, String> tokens =
        context.getAttributes().get(TokenMatcher.State.class).getTokens();

    try {
      validateTokens(tokens, context.getRequest().getPath());
    }
    // Throws indirectly.
    catch (IllegalArgumentException e) {
      // A token mismatch is answered as a missing blob rather than as a bad request, so a client
      // cannot tell it apart from an absent package.
      return new Response.Builder()
        .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
        .build();
    }

    String packageId = tokens.get("package_id");
    String version = tokens.get("package_version");

    Optional<Content> content = context.getRepository()
      .facet(NugetV3HostedFacet.class)
      .getAssetContent(packageId, version);

    // The Content is handed on as the payload unchanged; this handler never opens its stream
    // itself.
    if (content.isPresent()) {
      return new Response.Builder()
        .status(new Status(true, HttpStatus.OK))
        .payload(content.get())
        .build();
    }
    else {
      return new Response.Builder()
        .status(new Status(false, HttpStatus.NOT_FOUND, "The specified blob does not exist."))
        .build();
    }
  }

  /**
   * The check passes only when the combined token equals id + "." + version. For example,
   * package_id Foo, package_version 1.2.0 and package_id_plus_package_version Foo.1.2.0 pass,
   * while Foo.1.3.0 or Bar.1.2.0 logs the path and throws IllegalArgumentException, which handle
   * turns into a 404.
   */
  private void validateTokens(Map<String, String> tokens, String path) {
    String packageId = tokens.get("package_id");
    String packageIdPlusPackageVersion = tokens.get("package_id_plus_package_version");
    String package_version = tokens.get("package_version");

    if (!packageIdPlusPackageVersion.equals(packageId + "." + package_version)) {
      log.error("Requested package version or package id do not match: {}", path);
      throw new IllegalArgumentException();
    }
  }
}
