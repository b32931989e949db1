/*
 * Defines a NuGet group repository as a Plexus component created fresh on each lookup. It hands
 * the base group repository the injected NuGet content class, the injected group configurator and
 * a fixed repository kind. It also wraps each repository's external XML configuration in a
 * NugetGroupRepositoryConfiguration holder.
 */
package com.telralix.nexus.plugins.nuget.group;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractGroupRepository;
import org.sonatype.nexus.proxy.repository.DefaultRepositoryKind;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;

/**
 * NuGet {@link GroupRepository}.
 * 
 */
@Component(role = GroupRepository.class, hint = NugetGroupRepository.ROLE_HINT, instantiationStrategy = "per-lookup", description = "NuGet Group")
public final class NugetGroupRepository
    extends AbstractGroupRepository
    implements GroupRepository
{
    public static final String ROLE_HINT = "nuget-group";

    /**
     * Resolves to the component registered under hint "nuget", which is NugetContentClass.
     */
    @Requirement(hint = "nuget")
    private ContentClass contentClass;

    @Requirement
    private NugetGroupRepositoryConfigurator configurator;

    /**
     * A group kind with no further facet types, since the second argument is null.
     */
    private final RepositoryKind repositoryKind = new DefaultRepositoryKind( GroupRepository.class, null );

    public ContentClass getRepositoryContentClass() {
        return contentClass;
    }

    @Override
    protected Configurator getConfigurator() {
        return configurator;
    }

    public RepositoryKind getRepositoryKind() {
        return repositoryKind;
    }

    @Override
    protected CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory() {
        return new CRepositoryExternalConfigurationHolderFactory<NugetGroupRepositoryConfiguration>() {
            @Override
            public NugetGroupRepositoryConfiguration createExternalConfigurationHolder( final CRepository config ) {
                // The cast assumes the stored external configuration is an Xpp3Dom; any other type
                // fails here with a ClassCastException.
                return new NugetGroupRepositoryConfiguration( (Xpp3Dom) config.getExternalConfiguration() );
            }
        };
    }

}
