/*
 * Static helpers that read the package id and version captured by route token matching and use
 * them to build a successful package download response whose attachment filename follows the nupkg
 * naming.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;

import java.util.Map;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

public class NugetHandlerUtils {
  private NugetHandlerUtils() {
  }

  /**
   * Return a response for a nuget package with correct disposition
   */
  public static Response buildPackageResponse(final Context context, final Payload payload) {
    NugetPackageCoords coords = getPackageCoordinates(context);

    // For id Foo and version 1.2.0 the header reads attachment; filename=Foo.1.2.0.nupkg, so a
    // client saves the payload under the package's usual file name.
    return new Response.Builder()
        .status(Status.success(HttpStatus.OK))
        .header("Content-Disposition", String.format("attachment; filename=%s.%s.nupkg",
            coords.getId(),
            coords.getVersion()))
        .payload(payload)
        .build();
  }

  public static NugetPackageCoords getPackageCoordinates(final Context context) {
    // Relies on routing having already stored the TokenMatcher state on the context attributes; a
    // token absent from the matched pattern comes back as null in the coordinates.
    TokenMatcher.State tokenState = context.getAttributes().require(TokenMatcher.State.class);
    Map<String, String> tokens = tokenState.getTokens();

    return new NugetPackageCoords(
        tokens.get("id"),
        tokens.get("version")
    );
  }
}
