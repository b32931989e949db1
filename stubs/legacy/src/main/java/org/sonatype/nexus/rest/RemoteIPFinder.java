/*
 * Stand-in for the older host's REST layer: the address of the client of a call.
 */
package org.sonatype.nexus.rest;

import org.restlet.data.Request;

public class RemoteIPFinder
{
  public static String findIP(final Request request) {
    return request.getClientInfo().getAddress();
  }
}
