/*
 * Holds the Logback XML for the logging capability, read from and written back to the string
 * property map under the key xml.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.telralix.nexus.pluginkit.support.capability.CapabilityConfigurationSupport;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.TestAccessible;

public class LoggingCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String XML = "xml";

  private String xml;

  public LoggingCapabilityConfiguration() {
    // empty
  }

  public LoggingCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    parseXml(properties.get(XML));
  }

  @TestAccessible
  void parseXml(final String value) {
    // Null or empty input leaves xml as null, and asMap then leaves the key out.
    if (isEmpty(value)) {
      return;
    }

    String xml = value;

    // Ensure document is enclosed in <configuration> if missing
    if (!xml.trim().startsWith("<?xml") && !xml.trim().startsWith("<configuration>")) {
      xml = String.format("<configuration>%s</configuration>", xml);
    }

    this.xml = xml;
  }

  public String getXml() {
    return xml;
  }

  public LoggingCapabilityConfiguration withXml(final String xml) {
    // Sets the value as given, without the wrapping that parseXml applies.
    this.xml = xml;
    return this;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();

    if (xml != null) {
      props.put(XML, xml);
    }

    return props;
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append(getClass().getSimpleName())
        .append("{")
        .append("xml='").append(xml).append('\'')
        .append('}')
        .toString();
  }
}
