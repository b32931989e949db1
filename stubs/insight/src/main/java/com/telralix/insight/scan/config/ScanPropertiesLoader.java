// Stand-in for the outside scanner library: the scanner settings given as -D properties.
package com.telralix.insight.scan.config;

import java.util.Map;
import java.util.Properties;

public class ScanPropertiesLoader
{
  public Properties load(final Map<String, String> given) {
    Properties properties = new Properties();
    properties.putAll(given);
    return properties;
  }
}
