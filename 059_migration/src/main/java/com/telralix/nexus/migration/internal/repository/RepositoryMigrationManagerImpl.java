/*
 * Decides which repository formats and types can migrate, and creates and tracks one migrator for
 * each repository being migrated. Support needs three beans found by their Qualifier values: a
 * Recipe qualified "format-type", a configuration factory under that same name, and a migrator
 * under "format-type" or, failing that, under the bare format. createMigrator looks up the
 * existing repository, fetches the chosen migrator bean, initializes it and keeps it by repository
 * name. findMigrator, getMigrator and removeMigrator read and change that same map, and every
 * access to it synchronizes on the map.
 */
package com.telralix.nexus.migration.internal.repository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.repository.IngestMethod;
import com.telralix.nexus.migration.repository.RepositoryConfigurationFactory;
import com.telralix.nexus.migration.repository.RepositoryMigrationManager;
import com.telralix.nexus.migration.repository.RepositoryMigrator;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.repository.Recipe;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Default {@link RepositoryMigrationManager}: a repository migrates when this server has a recipe, a configuration
 * factory and a migrator (by "format-type", else by format) for it; the migrators of the repositories being
 * migrated are kept by repository name.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RepositoryMigrationManagerImpl
    extends LifecycleSupport
    implements RepositoryMigrationManager
{
  /**
   * Queried on each call for the Qualifier values of Recipe and migrator beans, and used to fetch
   * a migrator bean by its qualifier.
   */
  private final ListableBeanFactory beanFactory;

  private final RepositoryManager repositoryManager;

  /**
   * Looked up with the key format + "-" + type, for example "maven2-hosted".
   */
  private final Map<String, RepositoryConfigurationFactory> configurationFactories;

  /**
   * Registered migrators by repository name. Entries stay until removeMigrator is called, and all
   * reads and writes lock this map, so step threads can create, find and remove migrators
   * concurrently.
   */
  private final Map<String, RepositoryMigrator> migrators = new HashMap<>();

  @Inject
  public RepositoryMigrationManagerImpl(final ListableBeanFactory beanFactory,
                                        final RepositoryManager repositoryManager,
                                        @Lazy final List<RepositoryConfigurationFactory> configurationFactories)
  {
    this.beanFactory = checkNotNull(beanFactory);
    this.repositoryManager = checkNotNull(repositoryManager);
    // The injected list is turned into a map keyed by qualifier value here, at construction.
    this.configurationFactories = QualifierUtil.buildQualifierBeanMap(checkNotNull(configurationFactories));
  }

  /**
   * The options (a group's members) do not change whether the format and type migrate.
   */
  @Override
  public boolean isSupported(final String format, final String type, @Nullable final List<String> options) {
    // Example: format "maven2" and type "proxy" give "maven2-proxy". That is supported only if a
    // Recipe bean carries this qualifier, a configuration factory is keyed by it, and a migrator
    // is qualified "maven2-proxy" or "maven2".
    String name = format + "-" + type;
    return qualifiers(Recipe.class).contains(name) && configurationFactories.containsKey(name)
        && migratorType(format, type) != null;
  }

  @Override
  public RepositoryMigrator createMigrator(final MigrationAssistant assistant,
                                           final String repositoryName,
                                           final IngestMethod ingestMethod)
  {
    // The repository must already exist here, because its stored format and type pick the
    // migrator; a missing name throws NullPointerException with the repository name in the
    // message.
    Repository repository = checkNotNull(repositoryManager.get(repositoryName), "No repository %s", repositoryName);
    String format = repository.getFormat().getValue();
    String type = repository.getType().getValue();
    // Holding the lock across the check, the lookup and the put means two calls for the same
    // repository cannot both register; the second throws IllegalStateException.
    synchronized (migrators) {
      checkState(!migrators.containsKey(repositoryName), "Upgrader already exists for repository: %s",
          repositoryName);
      String migratorType = migratorType(format, type);
      checkState(migratorType != null, "Missing upgrader for: %s-%s", format, type);
      // migratorType may return just the format, so a format-wide migrator serves every type of
      // that format that has no migrator of its own.
      RepositoryMigrator migrator =
          BeanFactoryAnnotationUtils.qualifiedBeanOfType(beanFactory, RepositoryMigrator.class, migratorType);
      // Init runs before the put, so a migrator whose init throws is never registered.
      migrator.init(assistant, repository, ingestMethod);
      migrators.put(repositoryName, migrator);
      log.info("Upgrader of {}: {}", repositoryName, migrator);
      return migrator;
    }
  }

  @Nullable
  @Override
  public RepositoryMigrator findMigrator(final String repositoryName) {
    synchronized (migrators) {
      return migrators.get(repositoryName);
    }
  }

  @Override
  public RepositoryMigrator getMigrator(final String repositoryName) {
    // Unlike findMigrator, which returns null, this throws IllegalStateException when no migrator
    // is registered for the name.
    RepositoryMigrator migrator = findMigrator(repositoryName);
    checkState(migrator != null, "No upgrader for repository: %s", repositoryName);
    return migrator;
  }

  @Override
  public void removeMigrator(final String repositoryName) {
    synchronized (migrators) {
      // Removing a name that has no migrator does nothing and logs nothing.
      if (migrators.remove(repositoryName) != null) {
        log.info("Removed upgrader: {}", repositoryName);
      }
    }
  }

  @Override
  public RepositoryConfigurationFactory findConfigurationFactory(final String format, final String type) {
    // Returns null when no factory has that key; callers such as RepositoryPrepareStep rely on
    // isSupported having checked the key first.
    return configurationFactories.get(format + "-" + type);
  }

  @Nullable
  private String migratorType(final String format, final String type) {
    // Recomputed on every call from the migrator beans. The exact name wins over the format alone:
    // for "npm" and "group", a migrator qualified "npm-group" is chosen over one qualified "npm",
    // and with neither the result is null.
    Set<String> types = qualifiers(RepositoryMigrator.class);
    String name = format + "-" + type;
    return types.contains(name) ? name : types.contains(format) ? format : null;
  }

  private Set<String> qualifiers(final Class<?> type) {
    // Collects the value of each bean's Qualifier annotation and skips beans without one, so plain
    // bean names are never matched.
    return Arrays.stream(beanFactory.getBeanNamesForType(type))
        .map(name -> beanFactory.findAnnotationOnBean(name, Qualifier.class))
        .filter(qualifier -> qualifier != null)
        .map(Qualifier::value)
        .collect(Collectors.toSet());
  }
}
