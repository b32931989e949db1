/*
 * Unchecked exception with no state and a fixed message.
 */
package com.telralix.nexus.tags.service;

public class ComponentsNotFoundException
    extends RuntimeException
{
  @Override
  public String getMessage() {
    return "No components found";
  }
}
