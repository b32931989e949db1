/*
 * Each constant passes its protocol version to the constructor once, and version() returns it, so
 * callers can branch on a kind's version without switching over the constants.
 */
package com.telralix.nexus.repository.nuget.v3;

import com.telralix.nexus.repository.nuget.NugetVersion;

/**
 * Kinds of NuGet assets and requests, each of the protocol version that serves it.
 */
public enum AssetKind
{
  PACKAGE(NugetVersion.V2),
  FEED(NugetVersion.V2),
  /**
   * Only PACKAGE and FEED above map to V2; every kind from here down is V3.
   */
  SERVICE_INDEX(NugetVersion.V3),
  REGISTRATION_INDEX(NugetVersion.V3),
  REGISTRATION_PAGE(NugetVersion.V3),
  REGISTRATION_LEAF(NugetVersion.V3),
  REGISTRATION_PAGE_LEAF_CATALOG(NugetVersion.V3),
  REPOSITORY_SIGNATURES(NugetVersion.V3),
  PACKAGE_VERSIONS(NugetVersion.V3),
  CONTENT(NugetVersion.V3),
  SEARCH(NugetVersion.V3);

  private final NugetVersion version;

  AssetKind(final NugetVersion version) {
    this.version = version;
  }

  public NugetVersion version() {
    return version;
  }
}
