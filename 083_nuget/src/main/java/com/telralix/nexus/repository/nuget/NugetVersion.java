package com.telralix.nexus.repository.nuget;

/**
 * Protocol Version of proxied repository.
 */
public enum NugetVersion
{
  /**
   * These names must match stored "nugetVersion" values, which are parsed with valueOf.
   */
  V2,
  V3
}
