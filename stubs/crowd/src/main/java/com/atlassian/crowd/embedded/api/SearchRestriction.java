/*
 * Stand-in for the Crowd client library (no registry serves it): a restriction of a search of users or groups.
 */
package com.atlassian.crowd.embedded.api;

import java.util.Map;

public interface SearchRestriction
{
  /**
   * The restriction as the server's search takes it (JSON object fields).
   */
  Map<String, Object> asJson();
}
