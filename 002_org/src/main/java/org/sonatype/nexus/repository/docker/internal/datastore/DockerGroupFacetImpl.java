package org.sonatype.nexus.repository.docker.internal.datastore;

import jakarta.inject.Inject;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.docker.DockerPathEnabledRepositories;
import org.sonatype.nexus.repository.group.GroupFacetImpl;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The members of a Docker group repository.
 */
@Component
@Scope("prototype")
public class DockerGroupFacetImpl
    extends GroupFacetImpl
{
  @Inject
  public DockerGroupFacetImpl(
      final RepositoryManager repositoryManager,
      final ConstraintViolationFactory constraintViolationFactory,
      @Qualifier("group") final Type groupType,
      final RepositoryCacheInvalidationService repositoryCacheInvalidationService)
  {
    super(repositoryManager, constraintViolationFactory, groupType, repositoryCacheInvalidationService);
  }

  @Override
  protected void doStart() throws Exception {
    super.doStart();
    DockerPathEnabledRepositories.add(getRepository().getName());
  }

  @Override
  protected void doStop() throws Exception {
    DockerPathEnabledRepositories.remove(getRepository().getName());
    super.doStop();
  }
}
