/*
 * Stand-in for the host's search API: an asset found by a search.
 */
package org.sonatype.nexus.repository.search;

public class AssetSearchResult
{
  private String path;

  private java.util.Map<String, Object> attributes = new java.util.HashMap<>();

  public java.util.Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(final java.util.Map<String, Object> attributes) {
    this.attributes = attributes;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }
}
