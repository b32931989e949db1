/*
 * Stand-in for the older host's REST model: one entry of a content listing (a file or a folder).
 */
package org.sonatype.nexus.rest.model;

import java.util.Date;

public class ContentListResource
    implements java.io.Serializable
{
  private String resourceURI;

  private String relativePath;

  private String text;

  private boolean leaf;

  private Date lastModified;

  private long sizeOnDisk;

  private String description;

  public String getResourceURI() {
    return resourceURI;
  }

  public void setResourceURI(final String resourceURI) {
    this.resourceURI = resourceURI;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(final String relativePath) {
    this.relativePath = relativePath;
  }

  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public boolean isLeaf() {
    return leaf;
  }

  public void setLeaf(final boolean leaf) {
    this.leaf = leaf;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(final Date lastModified) {
    this.lastModified = lastModified;
  }

  public long getSizeOnDisk() {
    return sizeOnDisk;
  }

  public void setSizeOnDisk(final long sizeOnDisk) {
    this.sizeOnDisk = sizeOnDisk;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }
}
