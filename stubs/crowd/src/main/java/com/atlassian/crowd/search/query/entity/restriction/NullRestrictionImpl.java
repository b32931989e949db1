/*
 * Stand-in for the Crowd client library (no registry serves it): the restriction that matches everything.
 */
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.Map;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public final class NullRestrictionImpl
    implements SearchRestriction
{
  public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

  private NullRestrictionImpl() {
  }

  @Override
  public Map<String, Object> asJson() {
    return Map.of("restriction-type", "null-search-restriction");
  }
}
