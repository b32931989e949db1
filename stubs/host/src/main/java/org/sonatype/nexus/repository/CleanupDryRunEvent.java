/*
 * Stand-in for the host's event: a cleanup dry run finished (its facts by name, e.g. start and end times).
 */
package org.sonatype.nexus.repository;

import java.util.Map;

public class CleanupDryRunEvent
{
  private final Map<String, Object> reference;

  public CleanupDryRunEvent(final Map<String, Object> reference) {
    this.reference = reference;
  }

  public Map<String, Object> getReference() {
    return reference;
  }
}
