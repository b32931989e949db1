/*
 * Stand-in for Restlet 1.x (no registry serves it): the context a resource is called in.
 */
package org.restlet;

import java.util.HashMap;
import java.util.Map;

public class Context
{

  private final Map<String, Object> attributes = new HashMap<>();

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
