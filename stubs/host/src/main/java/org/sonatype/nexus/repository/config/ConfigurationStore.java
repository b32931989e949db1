/*
 * Stand-in for the host's repository configuration store: configurations held in memory by repository name and
 * kept in the document store.
 */
package org.sonatype.nexus.repository.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

/**
 * This stub has no delete, which the host's store offers, so a created configuration stays until
 * an update replaces it.
 */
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
    keep(configuration);
  }

  public void update(final Configuration configuration) {
    if (configurations.replace(configuration.getRepositoryName(), configuration) == null) {
      throw new IllegalArgumentException("Repository " + configuration.getRepositoryName() + " does not exist");
    }
    keep(configuration);
  }

  private static final String KIND = "repository";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept configurations (the repository manager starts their repositories).
   */
  @org.springframework.beans.factory.annotation.Autowired
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    configurations.putAll(documents.browse(KIND,
        org.sonatype.nexus.repository.config.internal.ConfigurationData.class));
    this.documents = documents;
  }

  private void keep(final Configuration configuration) {
    if (documents != null) {
      documents.save(KIND, configuration.getRepositoryName(), configuration);
    }
  }
}
