/*
 * Maps the two CLM authentication kinds, USER and PKI, to and from their transfer-object
 * counterparts by constant name, and offers a string lookup that falls back to a default.
 */
package com.telralix.nexus.clm;

import com.telralix.nexus.clm.model.ClmAuthenticationTypeXO;

/**
 * CLM authentication type enumeration.
 */
public enum ClmAuthenticationType {

  USER,
  PKI;

  public ClmAuthenticationTypeXO toXO() {
    return ClmAuthenticationTypeXO.valueOf(name());
  }

  /**
   * A null or unrecognised name makes valueOf throw, and the catch turns that into defaultValue.
   */
  public static ClmAuthenticationType valueOf(final String name, final ClmAuthenticationType defaultValue) {
    try {
      return valueOf(name);
    }
    catch (Exception ignored) {
      return defaultValue;
    }
  }

  public static ClmAuthenticationType valueOf(final ClmAuthenticationTypeXO authenticationType) {
    return valueOf(authenticationType.name());
  }

}
