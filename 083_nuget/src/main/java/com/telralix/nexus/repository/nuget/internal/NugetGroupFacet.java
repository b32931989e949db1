/*
 * A group facet for NuGet repositories that adds nothing of its own. Its constructor takes the
 * beans Spring supplies, including the Type qualified as group, and passes them to GroupFacetImpl,
 * which carries all the behaviour. Prototype scope gives each repository its own instance, and the
 * facet is marked as exposed.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.group.GroupFacetImpl;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The members of a NuGet group.
 */
@Component
@Facet.Exposed
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetGroupFacet
    extends GroupFacetImpl
{
  @Autowired
  public NugetGroupFacet(
      final RepositoryManager repositoryManager,
      final ConstraintViolationFactory constraintViolationFactory,
      @Qualifier("group") final Type groupType,
      final RepositoryCacheInvalidationService repositoryCacheInvalidationService)
  {
    super(repositoryManager, constraintViolationFactory, groupType, repositoryCacheInvalidationService);
  }
}
