/*
 * Holds the raw q, skip and take values of a V3 search request and its prerelease flag;
 * NugetV3SearchFacet parses and checks skip and take.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Parameters;

/**
 * The parameters of a V3 search request (q, skip, take, prerelease), as given; the search checks them.
 */
public class NugetV3SearchParam
{
  private final String query;

  private final String skip;

  private final String take;

  private final boolean prerelease;

  private NugetV3SearchParam(final String query, final String skip, final String take, final boolean prerelease) {
    this.query = query;
    this.skip = skip;
    this.take = take;
    this.prerelease = prerelease;
  }

  public static NugetV3SearchParam build(final Parameters parameters) {
    String query = parameters.get("q");
    // A missing q becomes an empty query; prerelease is true only for the text "true" in any case,
    // so a missing or other value leaves pre-releases out.
    return new NugetV3SearchParam(query != null ? query.trim() : "", parameters.get("skip"), parameters.get("take"),
        Boolean.parseBoolean(parameters.get("prerelease")));
  }

  public String getQuery() {
    return query;
  }

  @Nullable
  public String getSkip() {
    return skip;
  }

  @Nullable
  public String getTake() {
    return take;
  }

  public boolean isPrerelease() {
    return prerelease;
  }
}
