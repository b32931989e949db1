/*
 * Orders registration page leaves by the version in each leaf's catalog entry, delegating to the
 * v3 SemVer comparator, with null leaves sorting before non-null ones.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;

import java.util.Comparator;

public class NugetV3SemVerLeafComparator
    implements Comparator<PageLeaf>
{
  public static final NugetV3SemVerLeafComparator INSTANCE = new NugetV3SemVerLeafComparator();

  private NugetV3SemVerLeafComparator() {}

  @Override
  public int compare(PageLeaf o1, PageLeaf o2) {
    // The same reference, including two nulls, is equal before any catalog entry is read.
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }

    String version1 = o1.getCatalogEntry().getVersion();
    String version2 = o2.getCatalogEntry().getVersion();

    return NugetV3SemVerComparator.INSTANCE.compare(version1, version2);
  }
}
