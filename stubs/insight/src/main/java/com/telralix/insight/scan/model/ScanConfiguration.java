// Stand-in for the outside scanner library: the settings a scan ran with (name and value).
package com.telralix.insight.scan.model;

import java.util.Map;
import java.util.TreeMap;

public class ScanConfiguration
{
  private final Map<String, String> properties = new TreeMap<>();

  public void setProperty(final String name, final String value) {
    properties.put(name, value);
  }

  public String getProperty(final String name) {
    return properties.get(name);
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
