/*
 * Stand-in for the host's configuration import API: the outcome of applying one configuration entry.
 */
package org.sonatype.nexus.configuration;

public enum ApplyStatus
{
  APPLIED, NOT_APPLIED, FAILED
}
