/*
 * Stand-in for the Crowd client library (no registry serves it): a property of users or groups that a search restricts.
 */
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<T>
{
  String getPropertyName();

  Class<T> getPropertyType();
}
