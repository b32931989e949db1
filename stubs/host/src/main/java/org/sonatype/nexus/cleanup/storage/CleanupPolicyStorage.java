/*
 * Stand-in for the host's cleanup policy store: policies held in memory by name.
 */
package org.sonatype.nexus.cleanup.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

@Component
public class CleanupPolicyStorage
{
  private final Map<String, CleanupPolicy> policies = new ConcurrentSkipListMap<>();

  public List<CleanupPolicy> getAll() {
    return new ArrayList<>(policies.values());
  }

  public CleanupPolicy get(final String name) {
    return name == null ? null : policies.get(name);
  }

  public CleanupPolicy add(final CleanupPolicy policy) {
    if (policy.getName() == null || policy.getFormat() == null) {
      throw new IllegalArgumentException("A cleanup policy needs a name and a format");
    }
    if (policies.putIfAbsent(policy.getName(), policy) != null) {
      throw new IllegalArgumentException("Cleanup policy " + policy.getName() + " already exists");
    }
    return policy;
  }

  public long count() {
    return policies.size();
  }
}
