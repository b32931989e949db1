/*
 * Reads and writes the user token settings as the string properties of a capability. The
 * constructor parses the property map once, using false for missing flags and null for missing
 * days. The chained setters change the parsed values, and asMap turns them back into properties
 * under the same keys the constructor reads.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.capability.CapabilityConfigurationSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Settings of user tokens, held by the "usertoken" capability: protect content, and expiry after a number of days.
 */
public class UserTokenCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  /**
   * The three keys double as the ids of the descriptor's form fields, so form values arrive under
   * these names.
   */
  public static final String PROTECT_CONTENT = "protectContent";

  public static final String EXPIRATION_ENABLED = "expirationEnabled";

  public static final String EXPIRATION_DAYS = "expirationDays";

  private boolean protectContent;

  private boolean expirationEnabled;

  /**
   * Boxed so that "not set" can be told apart from a number; the int setter can set it but never
   * clear it back to null.
   */
  private Integer expirationDays;

  public UserTokenCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);
    protectContent = parseBoolean(properties.get(PROTECT_CONTENT), false);
    expirationEnabled = parseBoolean(properties.get(EXPIRATION_ENABLED), false);
    expirationDays = parseInteger(properties.get(EXPIRATION_DAYS), null);
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public UserTokenCapabilityConfiguration setProtectContent(final boolean protectContent) {
    this.protectContent = protectContent;
    return this;
  }

  public boolean isExpirationEnabled() {
    return expirationEnabled;
  }

  public UserTokenCapabilityConfiguration setExpirationEnabled(final boolean expirationEnabled) {
    this.expirationEnabled = expirationEnabled;
    return this;
  }

  public Integer getExpirationDays() {
    return expirationDays;
  }

  public UserTokenCapabilityConfiguration setExpirationDays(final int expirationDays) {
    this.expirationDays = expirationDays;
    return this;
  }

  /**
   * The settings as capability properties; unset expiry days are left out.
   */
  public Map<String, String> asMap() {
    Map<String, String> properties = new HashMap<>();
    properties.put(PROTECT_CONTENT, String.valueOf(protectContent));
    properties.put(EXPIRATION_ENABLED, String.valueOf(expirationEnabled));
    // Null days leave the key out, so a fresh configuration yields only the two flags, for example
    // {protectContent=false, expirationEnabled=false}.
    if (expirationDays != null) {
      properties.put(EXPIRATION_DAYS, String.valueOf(expirationDays));
    }
    return properties;
  }

  @Override
  public String toString() {
    // Prints the simple class name followed by the map's text, in HashMap order, which is not
    // fixed.
    return getClass().getSimpleName() + asMap();
  }
}
