/*
 * Stand-in for the Crowd client library (no registry serves it): how a term restriction matches a property.
 */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode
{
  EXACTLY_MATCHES, STARTS_WITH, CONTAINS
}
