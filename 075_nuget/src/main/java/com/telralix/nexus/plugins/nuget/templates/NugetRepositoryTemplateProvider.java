/*
 * Offers Nexus the NuGet repository templates and registers NuGet repository type descriptors.
 * Plexus injects repositoryTypeRegistry, then calls initialize once to register three descriptors:
 * proxy, shadow and group. getTemplates builds a new set of four templates on each call, each tied
 * back to this provider.
 */
package com.telralix.nexus.plugins.nuget.templates;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.sonatype.nexus.proxy.registry.RepositoryTypeDescriptor;
import org.sonatype.nexus.proxy.registry.RepositoryTypeRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.templates.TemplateProvider;
import org.sonatype.nexus.templates.TemplateSet;
import org.sonatype.nexus.templates.repository.AbstractRepositoryTemplateProvider;

@Component( role = TemplateProvider.class, hint = NugetRepositoryTemplateProvider.PROVIDER_ID )
public final class NugetRepositoryTemplateProvider
    extends AbstractRepositoryTemplateProvider
    implements Initializable
{
    /**
     * Used as the Plexus component hint, so other components can look up this provider by that
     * name.
     */
    public static final String PROVIDER_ID = "nuget-repository";

    private static final String NUGET_PROXY = "nuget_proxy";

    private static final String NUGET_HOSTED = "nuget_hosted";

    private static final String NUGET_SHADOW = "nuget_shadow";

    private static final String NUGET_GROUP = "nuget_group";

    /**
     * Plexus fills this in before initialize runs, which uses it.
     */
    @Requirement
    private RepositoryTypeRegistry repositoryTypeRegistry;

    public TemplateSet getTemplates()
    {
        TemplateSet result = new TemplateSet( null );

        // Any exception thrown while building a template is swallowed. The set then holds only the
        // templates added before the failure, and may be empty.
        try
        {
            // Each template gets this provider, one of the id constants above and a display label.
            // They are added in the order proxy, shadow, group, hosted.
            result.add( new NugetProxyRepositoryTemplate( this, NUGET_PROXY, "NuGet (proxy)" ) );
            result.add( new NugetShadowRepositoryTemplate( this, NUGET_SHADOW, "NuGet (virtual)" ) );
            result.add( new NugetGroupRepositoryTemplate( this, NUGET_GROUP, "NuGet (group)" ) );
            result.add( new NugetHostedRepositoryTemplate( this, NUGET_HOSTED, "NuGet (hosted)" ) );
        }
        catch ( Exception e )
        {
            // nop
        }

        return result;
    }


    public void initialize()
        throws InitializationException
    {
        // Each descriptor pairs a repository interface with a NuGet type id and a plural name.
        repositoryTypeRegistry.registerRepositoryTypeDescriptors( new RepositoryTypeDescriptor( Repository.class,
            "nuget-proxy", "repositories" ) );
        repositoryTypeRegistry.registerRepositoryTypeDescriptors( new RepositoryTypeDescriptor( ShadowRepository.class,
            "nuget-shadow", "shadows" ) );
        repositoryTypeRegistry.registerRepositoryTypeDescriptors( new RepositoryTypeDescriptor( GroupRepository.class,
            "nuget-group", "groups" ) );
    }
}
