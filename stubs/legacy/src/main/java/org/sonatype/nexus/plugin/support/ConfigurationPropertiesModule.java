/*
 * Stand-in for the older host's plugin API: gives a plugin's settings to the "${key:-default}" placeholders of
 * its components. The settings are read from the named properties file on the plugin's class path, then from the
 * system properties, which win; only keys starting with the prefix are kept.
 */
package org.sonatype.nexus.plugin.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.google.inject.AbstractModule;
import org.eclipse.sisu.wire.ParameterKeys;

import static com.google.common.base.Preconditions.checkNotNull;

public class ConfigurationPropertiesModule
    extends AbstractModule
{
  private final String fileName;

  private final String prefix;

  public ConfigurationPropertiesModule(final String fileName, final String prefix) {
    this.fileName = checkNotNull(fileName);
    this.prefix = checkNotNull(prefix);
  }

  @Override
  protected void configure() {
    Properties properties = new Properties();
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(fileName)) {
      if (in != null) {
        properties.load(in);
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException("Failed to read " + fileName, e);
    }
    properties.putAll(System.getProperties());
    Map<String, String> settings = new HashMap<>();
    for (String name : properties.stringPropertyNames()) {
      if (name.startsWith(prefix)) {
        settings.put(name, properties.getProperty(name));
      }
    }
    bind(ParameterKeys.PROPERTIES).toInstance(settings);
  }
}
