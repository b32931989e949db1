/*
 * Extends the group facet with a writable member and registers the group's name with the Docker
 * path-enabled set while the facet runs. The writable member is resolved on every call from the
 * group's configuration attribute against the current member list.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.group.deploy.GroupWriteFacet;
import jakarta.inject.Inject;
import org.sonatype.nexus.repository.Repository;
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
 * The members of a Docker group repository, and the member deployments to the group are written to (the group
 * attribute {@code groupWriteMember}).
 */
@Component
@Scope("prototype")
public class DockerGroupFacetImpl
    extends GroupFacetImpl
    implements GroupWriteFacet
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

  @Nullable
  @Override
  public Repository getWritableMember() {
    // The attribute is compared with equals against each member's name. A missing attribute, or a
    // name that is no current member, gives null. When several members share the name, the first
    // in member order wins.
    Object name = getRepository().getConfiguration().attributes("group").get("groupWriteMember");
    return members().stream().filter(member -> member.getName().equals(name)).findFirst().orElse(null);
  }

  @Override
  protected void doStart() throws Exception {
    super.doStart();
    // Registered only after the group has started, and removed before it stops, so the name is
    // listed only between a successful start and the stop.
    DockerPathEnabledRepositories.add(getRepository().getName());
  }

  @Override
  protected void doStop() throws Exception {
    DockerPathEnabledRepositories.remove(getRepository().getName());
    super.doStop();
  }
}
