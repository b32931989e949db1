/*
 * Stand-in for the host's REST model: an asset as sent over REST.
 */
package org.sonatype.nexus.repository.rest.api;

public class AssetXO
{
  private String path;

  private String repository;

  private String format;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }
}
