/*
 * Stand-in for the Crowd client library (no registry serves it): a property by name and type.
 */
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyImpl<T>
    implements Property<T>
{
  private final String propertyName;

  private final Class<T> propertyType;

  public PropertyImpl(final String propertyName, final Class<T> propertyType) {
    this.propertyName = propertyName;
    this.propertyType = propertyType;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public Class<T> getPropertyType() {
    return propertyType;
  }
}
