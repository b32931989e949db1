/*
 * Stand-in for Restlet 1.x (no registry serves it): a media type, by its name.
 */
package org.restlet.data;

public class MediaType
{
  public static final MediaType TEXT_XML = new MediaType("text/xml");

  public static final MediaType TEXT_HTML = new MediaType("text/html");

  public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

  public static final MediaType APPLICATION_XML = new MediaType("application/xml");

  public static final MediaType APPLICATION_JSON = new MediaType("application/json");

  private final String name;

  /**
   * A new instance each time; unlike Restlet's, it never equals the constants.
   */
  public static MediaType valueOf(final String name) {
    return new MediaType(name);
  }

  public MediaType(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
