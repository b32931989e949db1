package com.telralix.nexus.repository.nuget.v3;

/**
 * The package content service (flat container) of the V3 protocol.
 */
public final class PackageBaseAddress
{
  public static final NugetServiceType PACKAGE_BASE_ADDRESS =
      new NugetServiceType("PackageBaseAddress/3.0.0", "/v3/content/");

  private PackageBaseAddress() {
  }
}
