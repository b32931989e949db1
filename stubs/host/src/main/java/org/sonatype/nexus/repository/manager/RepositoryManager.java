/*
 * Stand-in for the host's repository manager: repositories made from configurations kept in the configuration
 * store; the recipe bean qualified by the configuration's recipe name ("<format>-<type>") attaches a
 * repository's facets, which are then validated, initialised and started. A repository that fails to start is
 * not kept; an update starts the repository anew with the new configuration, which takes the requests before the
 * old one stops. Creations and updates are posted as repository events.
 */
package org.sonatype.nexus.repository.manager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Recipe;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.ConfigurationStore;
import org.sonatype.nexus.repository.manager.internal.RepositoryImpl;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class RepositoryManager
    implements DisposableBean
{
  private static final Logger log = LoggerFactory.getLogger(RepositoryManager.class);

  private final ConfigurationStore configurationStore;

  private final BeanFactory beanFactory;

  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  public RepositoryManager(final ConfigurationStore configurationStore, final BeanFactory beanFactory) {
    this.configurationStore = configurationStore;
    this.beanFactory = beanFactory;
  }

  public Iterable<Repository> browse() {
    return new ArrayList<>(repositories.values());
  }

  public synchronized Repository update(final Configuration configuration) throws Exception {
    String name = configuration.getRepositoryName();
    RepositoryImpl old = (RepositoryImpl) repositories.get(name);
    if (old == null) {
      throw new IllegalArgumentException("Repository " + name + " does not exist");
    }
    if (!old.getConfiguration().getRecipeName().equals(configuration.getRecipeName())) {
      throw new IllegalArgumentException("Repository " + name + " cannot change its recipe");
    }
    Configuration oldConfiguration = old.getConfiguration();
    RepositoryImpl repository = start(configuration);
    // requests from now on reach the updated repository; those the old one took end on its stopped facets
    repositories.put(name, repository);
    old.stop();
    configurationStore.update(configuration);
    post(new RepositoryUpdatedEvent(repository, oldConfiguration));
    return repository;
  }

  private RepositoryImpl start(final Configuration configuration) throws Exception {
    Recipe recipe;
    try {
      recipe = BeanFactoryAnnotationUtils.qualifiedBeanOfType(beanFactory, Recipe.class, configuration.getRecipeName());
    }
    catch (NoSuchBeanDefinitionException e) {
      throw new IllegalArgumentException("Unknown recipe " + configuration.getRecipeName(), e);
    }
    RepositoryImpl repository = new RepositoryImpl(configuration, recipe, BaseUrlHolder.get());
    try {
      repository.start();
      return repository;
    }
    catch (Exception e) {
      try {
        repository.stop();
      }
      catch (Exception suppressed) {
        e.addSuppressed(suppressed);
      }
      throw e;
    }
  }

  @Override
  public void destroy() {
    for (Repository repository : repositories.values()) {
      try {
        ((RepositoryImpl) repository).stop();
      }
      catch (Exception e) {
        log.warn("Stopping {} failed", repository, e);
      }
    }
  }

  /**
   * A new, empty repository configuration.
   */
  public Configuration newConfiguration() {
    return new org.sonatype.nexus.repository.config.internal.ConfigurationData();
  }

  public boolean exists(final String name) {
    return repositories.containsKey(name);
  }

  /**
   * The repository of the name, whether started or not (the stand-in's repositories are all started).
   */
  public Repository softGet(final String name) {
    return get(name);
  }

  private void post(final Object event) {
    if (beanFactory.containsBean("eventManager")) {
      beanFactory.getBean(org.sonatype.nexus.common.event.EventManager.class).post(event);
    }
  }

  public Repository get(final String name) {
    return repositories.get(name);
  }

  /**
   * Starts the repositories of the kept configurations (at start), each posted as loaded; one that does not start
   * is tried again after the others (a group after its members).
   */
  public synchronized void loadKept() {
    Map<Configuration, Exception> pending = new java.util.LinkedHashMap<>();
    configurationStore.list().stream().filter(configuration -> !exists(configuration.getRepositoryName()))
        .forEach(configuration -> pending.put(configuration, null));
    for (int started = -1; started != 0; ) {
      started = 0;
      for (Configuration configuration : new ArrayList<>(pending.keySet())) {
        try {
          Repository repository = start(configuration);
          repositories.put(configuration.getRepositoryName(), repository);
          pending.remove(configuration);
          started++;
          post(new RepositoryLoadedEvent(repository));
        }
        catch (Exception e) {
          pending.put(configuration, e);
        }
      }
    }
    pending.forEach((configuration, e) -> log.error("Repository {} could not start",
        configuration.getRepositoryName(), e));
  }

  public synchronized Repository create(final Configuration configuration) throws Exception {
    String name = configuration.getRepositoryName();
    if (name == null || configuration.getRecipeName() == null) {
      throw new IllegalArgumentException("A repository needs a name and a recipe");
    }
    if (repositories.containsKey(name)) {
      throw new IllegalArgumentException("Repository " + name + " already exists");
    }
    Repository repository = start(configuration);
    configurationStore.create(configuration);
    repositories.put(name, repository);
    post(new RepositoryCreatedEvent(repository));
    return repository;
  }
}
