/*
 * Holds the capability's single setting, protectContent. It is parsed from the capability's string
 * property map and can be turned back into a map with asMap. setProtectContent returns this, so
 * calls can be chained.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.collect.Maps;
import com.telralix.nexus.pluginkit.support.capability.CapabilityConfigurationSupport;

import java.util.Map;

import org.jetbrains.annotations.NonNls;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link UserTokenCapability} configuration object.
 *
 */
public class UserTokenCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String PROTECT_CONTENT = "protectContent";

  @NonNls
  public static final boolean DEFAULT_PROTECT_CONTENT = false;

  private boolean protectContent;

  public UserTokenCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);
    // The key's value, or null when the key is absent, goes to parseBoolean with
    // DEFAULT_PROTECT_CONTENT (false) as the default argument. The map itself must not be null.
    this.protectContent = parseBoolean(properties.get(PROTECT_CONTENT), DEFAULT_PROTECT_CONTENT);
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public UserTokenCapabilityConfiguration setProtectContent(final boolean protectContent) {
    this.protectContent = protectContent;
    return this;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    // String.valueOf writes "true" or "false" under the same key that the constructor reads.
    props.put(PROTECT_CONTENT, String.valueOf(protectContent));
    return props;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder()
        .append(getClass().getSimpleName()).append('{')
        .append(PROTECT_CONTENT).append('=').append(protectContent)
        .append('}');
    return sb.toString();
  }
}
