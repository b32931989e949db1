/*
 * Stand-in for the host's search API: an asset found by a search.
 */
package org.sonatype.nexus.repository.search;

public class AssetSearchResult
{
  private String path;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }
}
