package com.telralix.nexus.api.repository.v3;

import java.util.Map;

/**
 * A tag as the repository manager's tags API returns it (dates as the server writes them).
 */
public class Tag
{
  private String name;

  private Map<String, Object> attributes;

  private String firstCreated;

  private String lastUpdated;

  public String getName() {
    return name;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public String getFirstCreated() {
    return firstCreated;
  }

  public String getLastUpdated() {
    return lastUpdated;
  }
}
