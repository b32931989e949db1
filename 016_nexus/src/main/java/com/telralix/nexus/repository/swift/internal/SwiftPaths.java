/*
 * Builds the route matchers for the Swift registry endpoints: identifiers, version listing,
 * version metadata, manifest, archive download and login. Each call returns a new TokenMatcher
 * over a path template with scope, name and version tokens.
 */
package com.telralix.nexus.repository.swift.internal;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * Swift path matchers.
 */
public final class SwiftPaths
{
  private SwiftPaths() {}

  public static Matcher getIdentifiersMatcher() {
    return new TokenMatcher("/identifiers");
  }

  public static Matcher getListPackageVersionsMatcher() {
    return new TokenMatcher("/{scope}/{name}");
  }

  /**
   * Matches package version metadata, but not source archive downloads.
   */
  public static Matcher getPackageMetadataMatcher() {
    return new TokenMatcher("/{scope}/{name}/{version}") {
      @Override
      public boolean matches(final Context context) {
        // The version token would also match "2.0.0.zip", so archive paths are rejected here and
        // left to the download matcher.
        if (context.getRequest().getPath().endsWith(".zip")) {
          return false;
        }
        return super.matches(context);
      }
    };
  }

  public static Matcher getPackageManifestMatcher() {
    return new TokenMatcher("/{scope}/{name}/{version}/Package.swift");
  }

  public static Matcher getPackageDownloadMatcher() {
    return new TokenMatcher("/{scope}/{name}/{version}.zip");
  }

  public static Matcher getLoginMatcher() {
    return new TokenMatcher("/login");
  }
}
