/*
 * Stand-in for the host's cleanup API: which cleanup criteria a format offers.
 */
package org.sonatype.nexus.cleanup.config;

import java.util.Map;

public interface CleanupPolicyConfiguration
{
  Map<String, Boolean> getConfiguration();
}
