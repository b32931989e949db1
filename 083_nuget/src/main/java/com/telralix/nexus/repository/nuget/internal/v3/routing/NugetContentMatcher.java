/*
 * Reads the package id and version of a content request from the tokens the route's token matcher
 * stored in the request's attributes, so it is usable only after such a route has matched.
 */
package com.telralix.nexus.repository.nuget.internal.v3.routing;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_ID_ATTRIBUTE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetServiceConstants.PACKAGE_VERSION_ATTRIBUTE;

/**
 * The package id and version of a package content (/v3/content/...) request, from its route's tokens.
 */
public final class NugetContentMatcher
{
  private NugetContentMatcher() {
  }

  public static String getContentPackageId(final Context context) {
    // Gives null when the matched pattern had no such token.
    return context.getAttributes().require(TokenMatcher.State.class).getTokens().get(PACKAGE_ID_ATTRIBUTE);
  }

  public static String getContentVersion(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class).getTokens().get(PACKAGE_VERSION_ATTRIBUTE);
  }
}
