/*
 * Describes a NuGet virtual repository to the repository template system. It passes the NuGet
 * content class, the shadow facet and the NuGet shadow role hint, so repositories made from it are
 * created as the shadow component.
 */
package com.telralix.nexus.plugins.nuget.templates;

import com.telralix.nexus.plugins.nuget.NugetContentClass;
import com.telralix.nexus.plugins.nuget.shadow.NugetShadowRepository;

import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.templates.repository.AbstractRepositoryTemplate;

/**
 * Template of a NuGet virtual repository.
 */
public final class NugetShadowRepositoryTemplate
    extends AbstractRepositoryTemplate
{
  public NugetShadowRepositoryTemplate(final NugetRepositoryTemplateProvider provider, final String id,
                                       final String description)
  {
    super(provider, id, description, new NugetContentClass(), ShadowRepository.class, NugetShadowRepository.ROLE_HINT);
  }
}
