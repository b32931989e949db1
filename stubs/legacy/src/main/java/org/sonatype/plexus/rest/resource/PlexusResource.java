/*
 * Stand-in for the older host's REST layer: a Restlet resource the host attaches at its URI.
 */
package org.sonatype.plexus.rest.resource;

import com.thoughtworks.xstream.XStream;

public interface PlexusResource
{
  String getResourceUri();

  PathProtectionDescriptor getResourceProtection();

  /**
   * An empty object of the type the resource reads from request bodies, or null.
   */
  Object getPayloadInstance();

  void configureXStream(XStream xstream);
}
