/*
 * Stand-in for Restlet 1.x (no registry serves it): the body of a request or answer.
 */
package org.restlet.resource;

import java.io.IOException;

import org.restlet.data.MediaType;

public abstract class Representation
{
  public abstract MediaType getMediaType();

  /**
   * The body as text; null when there is none.
   */
  public abstract String getText() throws IOException;

  private boolean downloadable;

  private String downloadName;

  /**
   * Whether the client is offered the body as a file to save.
   */
  public boolean isDownloadable() {
    return downloadable;
  }

  public void setDownloadable(final boolean downloadable) {
    this.downloadable = downloadable;
  }

  public String getDownloadName() {
    return downloadName;
  }

  public void setDownloadName(final String downloadName) {
    this.downloadName = downloadName;
  }
}
