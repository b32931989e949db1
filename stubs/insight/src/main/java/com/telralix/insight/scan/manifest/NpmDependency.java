// Stand-in for the scanner's NpmDependency (outside scanner library): one resolved package and its children.
package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;

public class NpmDependency
{
  public final String packageId;

  public final String version;

  public final List<NpmDependency> dependencies = new ArrayList<>();

  public NpmDependency(final String packageId, final String version) {
    this.packageId = packageId;
    this.version = version;
  }
}
