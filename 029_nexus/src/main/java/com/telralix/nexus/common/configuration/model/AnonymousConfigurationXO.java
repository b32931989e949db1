/*
 * Model of the anonymous-access settings: whether anonymous access is enabled, plus its realm name
 * and user id. from() copies these three fields out of an AnonymousConfiguration and
 * toConfiguration() copies them into a new AnonymousConfigurationData, so a round trip keeps
 * exactly these three values. getConfigurationTypeId() reports the fixed id "anonymous".
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.internal.security.anonymous.AnonymousConfigurationData;
import org.sonatype.nexus.security.anonymous.AnonymousConfiguration;

/**
 * Model for {@link AnonymousConfiguration}
 */
public class AnonymousConfigurationXO
    implements ConfigurationXO
{
  /**
   * Returned by getConfigurationTypeId, so every instance of this model reports the same id.
   */
  public static final String TYPE_ID = "anonymous";

  private boolean enabled;

  private String realmName;

  private String userId;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Realm name of anonymous user.
   */
  @Nullable
  public String getRealmName() {
    return realmName;
  }

  /**
   * Realm name of anonymous user.
   */
  public void setRealmName(@Nullable final String realmName) {
    this.realmName = realmName;
  }

  /**
   * User id of anonymous user.
   */
  @Nullable
  public String getUserId() {
    return userId;
  }

  /**
   * User id of anonymous user.
   */
  public void setUserId(@Nullable final String userId) {
    this.userId = userId;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AnonymousConfigurationXO that = (AnonymousConfigurationXO) o;
    // Value equality over all three fields, where a null realm or user id equals only null;
    // hashCode hashes the same three, so equal objects hash alike.
    return this.isEnabled() == that.isEnabled() &&
        Objects.equals(this.getRealmName(), that.getRealmName()) &&
        Objects.equals(this.getUserId(), that.getUserId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.isEnabled(), this.getRealmName(), this.getUserId());
  }

  /**
   * @see ConfigurationXO#getConfigurationTypeId()
   */
  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  @Override
  public AnonymousConfiguration toConfiguration() {
    // A fresh data object on each call, so changing it later does not alter this model's fields.
    AnonymousConfiguration configuration = new AnonymousConfigurationData();
    configuration.setEnabled(this.isEnabled());
    configuration.setRealmName(this.getRealmName());
    configuration.setUserId(this.getUserId());

    return configuration;
  }

  /**
   * Creates an XO from the given configuration.
   */
  @Nullable
  public static AnonymousConfigurationXO from(@Nullable final AnonymousConfiguration anonymousConfiguration) {
    // Null in gives null out, matching the @Nullable return.
    if (anonymousConfiguration == null) {
      return null;
    }

    AnonymousConfigurationXO xo = new AnonymousConfigurationXO();
    xo.setEnabled(anonymousConfiguration.isEnabled());
    xo.setRealmName(anonymousConfiguration.getRealmName());
    xo.setUserId(anonymousConfiguration.getUserId());

    return xo;
  }
}
