/*
 * Stand-in for the host's content selector manager: selector configurations held in memory by name, kept in the
 * document store.
 */
package org.sonatype.nexus.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

@Component
public class SelectorManager
{
  private final Map<String, SelectorConfiguration> selectors = new ConcurrentSkipListMap<>();

  public List<SelectorConfiguration> browse() {
    return new ArrayList<>(selectors.values());
  }

  public Optional<SelectorConfiguration> findByName(final String name) {
    return Optional.ofNullable(selectors.get(name));
  }

  public void create(final SelectorConfiguration configuration) {
    if (selectors.putIfAbsent(configuration.getName(), configuration) != null) {
      throw new IllegalArgumentException("Selector " + configuration.getName() + " already exists");
    }
    if (documents != null) {
      documents.save(KIND, configuration.getName(), configuration);
    }
  }

  private static final String KIND = "selector";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept selectors.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    selectors.putAll(documents.browse(KIND, SelectorConfiguration.class));
    this.documents = documents;
  }

  public SelectorConfiguration newSelectorConfiguration() {
    return new SelectorConfiguration();
  }

  public void delete(final SelectorConfiguration configuration) {
    selectors.remove(configuration.getName());
    if (documents != null) {
      documents.delete(KIND, configuration.getName());
    }
  }
}
