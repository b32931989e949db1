/*
 * Holds the string keys for the firewall repository attributes (audit flag and timestamp,
 * quarantine enabled and last-update timestamps, last server error) and a 1000 ms clock buffer as
 * public constants. The private constructor keeps the class from being instantiated.
 */
package com.telralix.nexus.clm;

import com.google.common.annotations.VisibleForTesting;

@SuppressWarnings("WeakerAccess")
public class FirewallConfigurationAttributes
{ // NOSONAR
  public static final String FIREWALL_CHILD_ATTRIBUTE_KEY = "firewall";

  public static final String REPOSITORY_AUDIT_ENABLED_KEY = "auditEnabled";

  public static final String REPOSITORY_AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  public static final String REPOSITORY_QUARANTINE_ENABLED_TIMESTAMP_KEY = "quarantineEnabledTimestamp";

  public static final String REPOSITORY_QUARANTINE_LASTUPDATE_TIMESTAMP_KEY = "quarantineLastUpdateTimestamp";

  public static final String REPOSITORY_LAST_IQ_SERVER_ERROR_KEY = "lastServerError";

  @VisibleForTesting
  public static final int CLOCK_SYNCHRONIZATION_BUFFER_MILLIS = 1000;

  private FirewallConfigurationAttributes() {
    // static attributes class
  }
}
