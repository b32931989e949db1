package com.telralix.nexus.repository.nuget;

import javax.annotation.Nullable;

/**
 * Parser which can extract additional package attributes from nuget package paths.
 */
public interface NugetPackagePathParser
{
  /**
   * May return null, so callers must check the result.
   */
  @Nullable
  NugetPackageCoords parsePath(final String path);
}
