/*
 * Stand-in for Restlet 1.x (no registry serves it): an incoming call, with the attributes its
 * route extracted from the URI template.
 */
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

public class Request
{
  private final Reference resourceRef;

  private final Map<String, Object> attributes = new HashMap<>();

  public Request(final Reference resourceRef) {
    this.resourceRef = resourceRef;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
