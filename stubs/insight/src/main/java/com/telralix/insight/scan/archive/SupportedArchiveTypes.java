// Stand-in for the scanner's SupportedArchiveTypes (outside scanner library): archive file extensions it opens.
package com.telralix.insight.scan.archive;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SupportedArchiveTypes
{
  private static final List<String> TYPES = Arrays.asList(
      "zip", "jar", "war", "ear", "aar", "hpi", "jpi", "tar", "tgz", "gz", "bz2", "xz", "whl", "egg", "nupkg");

  /**
   * @param excluded extensions to leave out, may be null
   */
  public Iterable<String> getSupportedArchiveTypes(final Collection<String> excluded) {
    return excluded == null ? TYPES
        : TYPES.stream().filter(type -> !excluded.contains(type)).collect(Collectors.toList());
  }
}
