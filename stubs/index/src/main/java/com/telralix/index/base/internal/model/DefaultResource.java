/*
 * Stand-in for the outside RDF index library: a resource by its URI string.
 */
package com.telralix.index.base.internal.model;

import com.telralix.index.api.model.Resource;

public class DefaultResource
    implements Resource
{
  private final String value;

  public DefaultResource(final String value) {
    this.value = value;
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Resource && value.equals(((Resource) o).stringValue());
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
