/*
 * Stand-in for Restlet 1.x (no registry serves it): a named value of a form or query.
 */
package org.restlet.data;

public class Parameter
{
  private final String name;

  private final String value;

  public Parameter(final String name, final String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
