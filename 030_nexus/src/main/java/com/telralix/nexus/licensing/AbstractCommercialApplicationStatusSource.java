package com.telralix.nexus.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the status sources of the commercial editions: an edition gives its texts and the
 * classpath location of the pom.properties its jar records its version in.
 */
public abstract class AbstractCommercialApplicationStatusSource
{
  private final Logger log = LoggerFactory.getLogger(getClass());

  protected abstract ApplicationDetails getApplicationDetails();

  protected abstract String discoverApplicationVersion();

  /**
   * The "version" of the given pom.properties, or "Unknown" when it can't be read.
   */
  protected String readVersion(final String pomProperties) {
    Properties properties = new Properties();
    try (InputStream in = getClass().getResourceAsStream(pomProperties)) {
      if (in != null) {
        properties.load(in);
      }
    }
    catch (IOException e) {
      log.warn("Could not read {}", pomProperties, e);
    }
    return properties.getProperty("version", "Unknown");
  }
}
