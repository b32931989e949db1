/*
 * Describes a NuGet group to the repository template system. The NuGet content class, the group
 * facet and the NuGet group role hint passed to the base class together pick the component that a
 * repository made from this template becomes.
 */
package com.telralix.nexus.plugins.nuget.templates;

import com.telralix.nexus.plugins.nuget.NugetContentClass;
import com.telralix.nexus.plugins.nuget.group.NugetGroupRepository;

import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.templates.repository.AbstractRepositoryTemplate;

/**
 * Template of a NuGet group.
 */
public final class NugetGroupRepositoryTemplate
    extends AbstractRepositoryTemplate
{
  public NugetGroupRepositoryTemplate(final NugetRepositoryTemplateProvider provider, final String id,
                                      final String description)
  {
    super(provider, id, description, new NugetContentClass(), GroupRepository.class, NugetGroupRepository.ROLE_HINT);
  }
}
