/*
 * Carries the four user token settings as an immutable JSON model. Jackson builds it through the
 * annotated constructor, mapping each named property to a final field, and the getters expose the
 * values again.
 */
package com.telralix.nexus.usertoken.plugin.api;

import javax.validation.constraints.Min;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user token settings as the REST API shows and takes them.
 */
public class UserTokensApiModel
{
  private final boolean enabled;

  private final boolean protectContent;

  private final boolean expirationEnabled;

  /**
   * When bean validation is applied, it rejects a day count below 1, whether or not expiration is
   * enabled.
   */
  @Min(1)
  private final int expirationDays;

  @JsonCreator
  public UserTokensApiModel(
      @JsonProperty("enabled") final boolean enabled,
      @JsonProperty("protectContent") final boolean protectContent,
      @JsonProperty("expirationEnabled") final boolean expirationEnabled,
      @JsonProperty("expirationDays") final int expirationDays)
  {
    this.enabled = enabled;
    this.protectContent = protectContent;
    this.expirationEnabled = expirationEnabled;
    this.expirationDays = expirationDays;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public boolean isExpirationEnabled() {
    return expirationEnabled;
  }

  public int getExpirationDays() {
    return expirationDays;
  }
}
