/*
 * Stand-in for Restlet 1.x (no registry serves it): the representation variant a client asked for.
 */
package org.restlet.resource;

import org.restlet.data.MediaType;

public class Variant
{

  private MediaType mediaType;

  public Variant() {
  }

  public Variant(final MediaType mediaType) {
    this.mediaType = mediaType;
  }

  public MediaType getMediaType() {
    return mediaType;
  }
}
