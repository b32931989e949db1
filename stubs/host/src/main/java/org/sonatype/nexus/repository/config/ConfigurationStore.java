/*
 * Stand-in for the host's repository configuration store: configurations held in memory by repository name.
 */
package org.sonatype.nexus.repository.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationStore
{
  private final Map<String, Configuration> configurations = new ConcurrentSkipListMap<>();

  public List<Configuration> list() {
    return new ArrayList<>(configurations.values());
  }

  public void create(final Configuration configuration) {
    if (configurations.putIfAbsent(configuration.getRepositoryName(), configuration) != null) {
      throw new IllegalArgumentException("Repository " + configuration.getRepositoryName() + " already exists");
    }
  }

  public void update(final Configuration configuration) {
    if (configurations.replace(configuration.getRepositoryName(), configuration) == null) {
      throw new IllegalArgumentException("Repository " + configuration.getRepositoryName() + " does not exist");
    }
  }
}
