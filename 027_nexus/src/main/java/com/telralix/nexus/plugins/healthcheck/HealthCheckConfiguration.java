/*
 * Holds the two settings of the health check capability and converts between them and the string
 * property map that the capability framework stores. The map constructor parses each key.
 * configuredForAll falls back to false when its key is absent, and useTrustStore falls back to
 * null. toProperties writes the values back and leaves out the trust store key while it is null,
 * so an unset choice stays unset across a round trip.
 */
package com.telralix.nexus.plugins.healthcheck;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.capability.CapabilityConfigurationSupport;

/**
 * The configuration for the health check capability.
 * 
 */
public class HealthCheckConfiguration extends CapabilityConfigurationSupport {

  public static final String CONFIGURED_FOR_ALL = "configuredForAll";

  public static final String USE_TRUST_STORE = "useTrustStore";

  private boolean configuredForAll;
  
  /**
   * Null means the choice was never made, which is distinct from false; toProperties drops the key
   * in that case.
   */
  @Nullable
  private Boolean useTrustStore;

  public HealthCheckConfiguration() {
    super();
  }

  public HealthCheckConfiguration(final boolean configuredForAll) {
    super();
    this.configuredForAll = configuredForAll;
  }

  public HealthCheckConfiguration(final Map<String, String> properties) {
    super();
    // A null map fails here with NullPointerException before any key is read.
    Preconditions.checkNotNull(properties);
    configuredForAll =
        parseBoolean(properties.get(CONFIGURED_FOR_ALL), false);
    useTrustStore =
        parseBoolean(properties.get(USE_TRUST_STORE), null);
  }

  public boolean isConfiguredForAll()
  {
    return configuredForAll;
  }

  @Nullable
  public Boolean getUseTrustStore() {
    return useTrustStore;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "configuredForAll=" + configuredForAll +
        ", useTrustStore=" + useTrustStore +
        '}';
  }

  /**
   * Returns the properties of the configuration.
   */
  public Map<String, String> toProperties() {
    Map<String, String> properties = new HashMap<String, String>();
    // configuredForAll is always written, for example "configuredForAll" -> "false" for a default
    // instance.
    properties.put(CONFIGURED_FOR_ALL, Boolean.toString(isConfiguredForAll()));
    if (useTrustStore != null)
    {
      properties.put(USE_TRUST_STORE, String.valueOf(useTrustStore));
    }
    return properties;
  }
}
