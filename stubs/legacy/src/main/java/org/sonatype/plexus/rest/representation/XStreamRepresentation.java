/*
 * Stand-in for the older host's REST layer: a body read and written with XStream.
 */
package org.sonatype.plexus.rest.representation;

import com.thoughtworks.xstream.XStream;
import org.restlet.data.MediaType;
import org.restlet.resource.StringRepresentation;

public class XStreamRepresentation
    extends StringRepresentation
{
  private final XStream xstream;

  public XStreamRepresentation(final XStream xstream, final String text, final MediaType mediaType) {
    super(text, mediaType);
    this.xstream = xstream;
  }

  /**
   * Fills the given object from the text.
   */
  public Object getPayload(final Object root) {
    return xstream.fromXML(getText(), root);
  }

  public void setPayload(final Object object) {
    setText(xstream.toXML(object));
  }
}
