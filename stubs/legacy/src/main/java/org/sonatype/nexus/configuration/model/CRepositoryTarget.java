/*
 * Stand-in for the older host's configuration model: a repository target (path patterns of one
 * content class).
 */
package org.sonatype.nexus.configuration.model;

public class CRepositoryTarget
{
  private String contentClass;

  public String getContentClass() {
    return contentClass;
  }

  public void setContentClass(final String contentClass) {
    this.contentClass = contentClass;
  }
}
