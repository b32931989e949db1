/*
 * Stand-in for the host's browse tree: one step of a path in the tree (shown name and request path), which a
 * format's generator may rename.
 */
package org.sonatype.nexus.repository.browse.node;

public class BrowsePath
{
  private String displayName;

  private String requestPath;

  public BrowsePath(final String displayName, final String requestPath) {
    this.displayName = displayName;
    this.requestPath = requestPath;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public void setRequestPath(final String requestPath) {
    this.requestPath = requestPath;
  }
}
