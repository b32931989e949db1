/*
 * Stand-in for the older host's templates: base of the repository templates. The settings made on
 * getConfigurableRepository are recorded and applied to the repository create makes.
 */
package org.sonatype.nexus.templates.repository;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.ConfigurableRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.templates.Template;

public abstract class AbstractRepositoryTemplate
    implements RepositoryTemplate, Template
{
  private final AbstractRepositoryTemplateProvider provider;

  private final String id;

  private final String description;

  private final ContentClass contentClass;

  private final Class<? extends Repository> role;

  private final String hint;

  private final List<Object[]> settings = new ArrayList<>();

  private final ConfigurableRepository configurableRepository;

  protected AbstractRepositoryTemplate(final AbstractRepositoryTemplateProvider provider, final String id,
                                       final String description, final ContentClass contentClass,
                                       final Class<? extends Repository> role, final String hint)
  {
    this.provider = provider;
    this.id = id;
    this.description = description;
    this.contentClass = contentClass;
    this.role = role;
    this.hint = hint;
    this.configurableRepository = (ConfigurableRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ConfigurableRepository.class}, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          settings.add(new Object[]{method, args});
          // Every call other than those of Object is only recorded and answered with null, so
          // reading a setting back through getConfigurableRepository gives null in this stub,
          // unlike the host, whose configurable repository returns the values set; the recorded
          // calls reach a repository only when create replays them in order.
          return null;
        });
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public ContentClass getContentClass() {
    return contentClass;
  }

  @Override
  public String getRepositoryProviderRole() {
    return role.getName();
  }

  @Override
  public String getRepositoryProviderHint() {
    return hint;
  }

  @Override
  public ConfigurableRepository getConfigurableRepository() {
    return configurableRepository;
  }

  @Override
  public Repository create() throws ConfigurationException, IOException {
    Repository repository = provider.createRepository(role, hint);
    for (Object[] setting : settings) {
      try {
        ((Method) setting[0]).invoke(repository, (Object[]) setting[1]);
      }
      catch (IllegalAccessException | InvocationTargetException e) {
        throw new ConfigurationException("Cannot apply " + ((Method) setting[0]).getName() + " to " + id, e);
      }
    }
    return repository;
  }
}
