/*
 * Stand-in for the older host's REST layer: builds URIs of the server's resources from a request.
 */
package org.sonatype.plexus.rest;

import org.restlet.data.Reference;
import org.restlet.data.Request;

public interface ReferenceFactory
{
  /**
   * The URI the server is reached at, for the request's client.
   */
  Reference getContextRoot(Request request);

  /**
   * The URI of the request with one more path segment.
   */
  Reference createChildReference(Request request, String childPath);
}
