/*
 * Describes a NuGet proxy to the repository template system. It passes the NuGet content class,
 * the plain repository facet and the same NuGet repository role hint that the hosted template
 * uses, with the id and description given by the provider.
 */
package com.telralix.nexus.plugins.nuget.templates;

import com.telralix.nexus.plugins.nuget.NugetContentClass;
import com.telralix.nexus.plugins.nuget.proxy.NugetRepository;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.templates.repository.AbstractRepositoryTemplate;

/**
 * Template of a proxy of a remote NuGet gallery.
 */
public final class NugetProxyRepositoryTemplate
    extends AbstractRepositoryTemplate
{
  public NugetProxyRepositoryTemplate(final NugetRepositoryTemplateProvider provider, final String id,
                                      final String description)
  {
    super(provider, id, description, new NugetContentClass(), Repository.class, NugetRepository.ROLE_HINT);
  }
}
