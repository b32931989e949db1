/*
 * Stand-in for the older host's templates: base of the providers of repository templates; makes the
 * repositories its templates describe.
 */
package org.sonatype.nexus.templates.repository;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.registry.RepositoryTypeRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.templates.TemplateProvider;

public abstract class AbstractRepositoryTemplateProvider
    implements TemplateProvider
{
  @Inject
  private RepositoryTypeRegistry repositoryTypeRegistry;

  public <T extends Repository> T createRepository(final Class<T> role, final String hint) {
    return repositoryTypeRegistry.createRepository(role, hint);
  }
}
