/*
 * String prefixes; FirewallCooperation uses the firewall one to name its cooperation instances.
 */
package com.telralix.nexus.clm.internal;

public class ClmConstants
{
  public static final String ID_PREFIX = "clm";

  public static final String FIREWALL_ID_PREFIX = "firewall";
}
