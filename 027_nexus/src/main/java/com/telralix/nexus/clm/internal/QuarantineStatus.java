/*
 * The two outcomes a quarantine check can report.
 */
package com.telralix.nexus.clm.internal;

public enum QuarantineStatus
{
  ALLOW,

  DENY
}
