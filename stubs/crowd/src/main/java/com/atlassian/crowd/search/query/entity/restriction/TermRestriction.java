/*
 * Stand-in for the Crowd client library (no registry serves it): a property matching a value.
 */
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.Map;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class TermRestriction<T>
    implements SearchRestriction
{
  private final Property<T> property;

  private final MatchMode matchMode;

  private final T value;

  public TermRestriction(final Property<T> property, final MatchMode matchMode, final T value) {
    this.property = property;
    this.matchMode = matchMode;
    this.value = value;
  }

  @Override
  public Map<String, Object> asJson() {
    return Map.of("restriction-type", "property-search-restriction", "property",
        Map.of("name", property.getPropertyName(), "type", property.getPropertyType().getSimpleName().toUpperCase()),
        "match-mode", matchMode.name(), "value", String.valueOf(value));
  }
}
