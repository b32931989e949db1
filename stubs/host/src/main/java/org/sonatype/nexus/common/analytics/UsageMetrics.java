/*
 * Stand-in for the host's analytics API: the usage figures of the server by name.
 */
package org.sonatype.nexus.common.analytics;

import java.util.Map;

public interface UsageMetrics
{
  Map<String, Object> getMetrics();
}
