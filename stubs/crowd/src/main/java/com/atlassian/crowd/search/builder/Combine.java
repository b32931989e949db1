/*
 * Stand-in for the Crowd client library (no registry serves it): restrictions that must all match.
 */
package com.atlassian.crowd.search.builder;

import java.util.Collection;
import java.util.Map;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public final class Combine
{
  private Combine() {
  }

  public static SearchRestriction allOf(final Collection<SearchRestriction> restrictions) {
    return () -> Map.of("restriction-type", "boolean-search-restriction", "boolean-logic", "and", "restrictions",
        restrictions.stream().map(SearchRestriction::asJson).toList());
  }
}
