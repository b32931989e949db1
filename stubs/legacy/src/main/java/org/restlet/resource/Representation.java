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
}
