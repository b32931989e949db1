/*
 * Stand-in for the host's dry-run log prefix: the text put before the log lines of a run that changes nothing.
 */
package org.sonatype.nexus.common.log;

import org.springframework.stereotype.Component;

@Component
public class DryRunPrefix
{
  public String get() {
    return "[DRY RUN] ";
  }
}
