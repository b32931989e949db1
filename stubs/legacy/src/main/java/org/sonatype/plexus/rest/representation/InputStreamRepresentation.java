/*
 * Stand-in for the older host's REST layer: an answer read from a stream of unknown size.
 */
package org.sonatype.plexus.rest.representation;

import java.io.InputStream;

import org.restlet.data.MediaType;
import org.restlet.resource.InputRepresentation;

public class InputStreamRepresentation
    extends InputRepresentation
{
  public InputStreamRepresentation(final MediaType mediaType, final InputStream stream) {
    super(stream, mediaType, UNKNOWN_SIZE);
  }
}
