/*
 * Serves a REST GET endpoint that checks a licensed feature and then reads Maven coordinates and
 * options from the query string. It collects that artifact's dependency graph through the Maven
 * bridge over the chosen repositories, and returns the graph either as a nested tree or as a flat
 * sorted list. The get method builds the root dependency, resolves the repositories and creates
 * one MissingDependenciesRepositoryListener. It hands that listener to the collection call, then
 * to list or tree, which convert each node through toDependency. The listener is read only after
 * collection has finished. If collection throws, the response holds a single entry that echoes the
 * requested coordinates and is marked as having a missing descriptor.
 */
package com.telralix.nexus.plugins.dependencyreport.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.dependencyreport.rest.model.DependencyResource;
import com.telralix.nexus.plugins.dependencyreport.rest.model.DependencyResourceResponse;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.aether.RepositoryListener;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.graph.DependencyNode;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.plugins.mavenbridge.NexusMavenBridge;
import org.sonatype.nexus.plugins.mavenbridge.Utils;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * The Class DependencyReportPlexusResource.
 */
@Path( DependencyReportPlexusResource.RESOURCE_URI )
@Named( "DependencyReportPlexusResource" )
@Singleton
public class DependencyReportPlexusResource
    extends AbstractPlexusResource
{
    /**
     * The Constant RESOURCE_URI.
     */
    protected static final String RESOURCE_URI = "/dependency";

    /**
     * The bridge.
     */
    private final NexusMavenBridge bridge;

    /**
     * The repository registry.
     */
    private final RepositoryRegistry repositoryRegistry;

    /**
     * Used in get to verify the injected feature before any query parsing or dependency work.
     */
    private final ProductLicenseManager licenseManager;

    private final Feature feature;

    /**
     * Instantiates a new dependency report plexus resource.
     *
     * @param bridge the bridge
     * @param repositoryRegistry the repository registry
     */
    @Inject
    public DependencyReportPlexusResource(
        final NexusMavenBridge bridge, final RepositoryRegistry repositoryRegistry,
        final ProductLicenseManager licenseManager, @Named( "DependencyReport" ) final Feature feature )
    {
        // checkNotNull throws NullPointerException on a null argument, so a missing injection
        // fails when the resource is built rather than on the first request.
        this.bridge = Preconditions.checkNotNull( bridge );
        this.repositoryRegistry = Preconditions.checkNotNull( repositoryRegistry );
        this.licenseManager = Preconditions.checkNotNull( licenseManager );
        this.feature = Preconditions.checkNotNull( feature );
    }

    /**
     * Gets the resource uri.
     *
     * @return the resource uri
     */
    public String getResourceUri()
    {
        // The same constant feeds the @Path annotation and the protection descriptor, so changing
        // it moves both the route and its permission check.
        return RESOURCE_URI;
    }

    /**
     * Gets the resource protection.
     *
     * @return the resource protection
     */
    public PathProtectionDescriptor getResourceProtection()
    {
        // allow privileged user to do this
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:dependency-report]" );
    }

    /**
     * Gets the payload instance.
     *
     * @return the payload instance
     */
    public Object getPayloadInstance()
    {
        return new DependencyResource();
    }

    /* (non-Javadoc)
     * @see org.sonatype.plexus.rest.resource.AbstractPlexusResource#configureXStream(com.thoughtworks.xstream.XStream)
     */
    @Override
    public void configureXStream( XStream xstream )
    {
        // The superclass setup runs first, then both model classes are added to XStream's
        // permitted types and their XStream annotations are applied; only DependencyResource and
        // DependencyResourceResponse are covered here.
        super.configureXStream( xstream );

        final Class<?>[] dependencyTypes = new Class<?>[] { DependencyResource.class, DependencyResourceResponse.class };

        xstream.allowTypes( dependencyTypes );
        xstream.processAnnotations( dependencyTypes );
    }

    @GET
    @ResourceMethodSignature( queryParams = { @QueryParam( "g" ), @QueryParam( "a" ), @QueryParam( "v" ),
                                             @QueryParam( "e" ), @QueryParam( "c" ), @QueryParam( "r" ),
                                             @QueryParam( "f" ), @QueryParam( "s" ) }, output = DependencyResourceResponse.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        try
        {
            // A LicensingException becomes HTTP 402 carrying the exception's message, so an
            // unlicensed call returns before any repository is touched.
            licenseManager.verifyLicenseAndFeature( feature );
        }
        catch ( LicensingException e )
        {
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage(), e );
        }

        final Form form = request.getResourceRef().getQueryAsForm();

        // An absent or empty "s" falls back to compile scope; for example "?s=" and a query
        // without "s" both resolve with "compile".
        String scope = form.getFirstValue( "s" );
        if ( StringUtils.isEmpty( scope ) )
        {
            scope = "compile";
        }

        final String gId = form.getFirstValue( "g" );
        final String aId = form.getFirstValue( "a" );
        final String v = form.getFirstValue( "v" );
        final String c = form.getFirstValue( "c" );
        // The extension comes from parameter "e" and is held in t. The same five raw values are
        // reused in the failure fallback below.
        final String t = form.getFirstValue( "e" );

        // Only the five query values fill the Gav; every other field is null or false.
        final Gav gav = new Gav( gId, aId, v, c, t, null, null, null, false, null, false, null );

        final Dependency dependency = Utils.createDependencyFromGav( gav, scope );

        List<MavenRepository> repositories;
        final String repositoryIds = form.getFirstValue( "r" );
        // Without "r", every repository with the MavenRepository facet is searched. With "r", the
        // ids are split on commas and looked up in order; for example "a,b" yields two lookups.
        // The first unknown id aborts the request with HTTP 400.
        if ( repositoryIds == null )
        {
            repositories = repositoryRegistry.getRepositoriesWithFacet( MavenRepository.class );
        }
        else
        {
            repositories = new ArrayList<MavenRepository>();
            for ( final String repoId : repositoryIds.split( "," ) )
            {
                try
                {
                    repositories.add( repositoryRegistry.getRepositoryWithFacet( repoId, MavenRepository.class ) );
                }
                catch ( final NoSuchRepositoryException e )
                {
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage(), e );
                }
            }
        }

        // One listener instance serves the whole request. collectDependencies feeds it events, and
        // toDependency later asks it about each artifact, so conversion has to happen after
        // collection.
        final MissingDependenciesRepositoryListener listener = new MissingDependenciesRepositoryListener();

        final DependencyResourceResponse res = new DependencyResourceResponse();

        try
        {
            final DependencyNode rootNode =
                bridge.collectDependencies( dependency, repositories, new RepositoryListener[] { listener } );

            // Only the exact value "list" selects the flat form; a missing or different "f" gives
            // the tree.
            if ( "list".equals( form.getFirstValue( "f" ) ) )
            {
                res.setData( this.list( rootNode, listener ) );
            }
            else
            {
                res.setData( this.tree( rootNode, listener ) );
            }
        }
        catch ( Exception e )
        {
            // Both branches log at warn level; the stack trace is attached only when debug logging
            // is enabled.
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().warn( "Unable to resolve dependency: " + e.getMessage(), e );
            }
            else
            {
                getLogger().warn( "Unable to resolve dependency: " + e.getMessage() );
            }

            // Any exception from collection or conversion ends up here. The client still gets a
            // normal response, holding one entry with the raw query coordinates, no scope and
            // missingDescriptor set to true.
            final DependencyResource dep = new DependencyResource();
            dep.setMissingDescriptor( true );
            dep.setGroupId( gId );
            dep.setArtifactId( aId );
            dep.setVersion( v );
            dep.setClassifier( c );
            dep.setExtension( t );

            res.setData( dep );
        }

        return res;
    }

    /**
     * List.
     *
     * @param node the node
     * @param listener the listener
     * @return the dependency resource
     */
    protected DependencyResource list( final DependencyNode node,
                                       final MissingDependenciesRepositoryListener listener )
    {
        // The root itself is not put in the flat list; only its descendants are, and the list
        // becomes the root's dependencies.
        final DependencyResource root = toDependency( node, listener );

        final List<DependencyResource> dependencies = new ArrayList<DependencyResource>();
        for ( final DependencyNode child : node.getChildren() )
        {
            list( dependencies, child, listener );
        }

        // Entries are ordered by groupId, then artifactId; version, classifier and extension are
        // not compared. Collections.sort is stable, so entries equal on both keys keep their
        // traversal order.
        Collections.sort( dependencies, new Comparator<DependencyResource>()
        {
            public int compare( final DependencyResource d1, final DependencyResource d2 )
            {
                int result = d1.getGroupId().compareTo( d2.getGroupId() );
                if ( result == 0 )
                {
                    result = d1.getArtifactId().compareTo( d2.getArtifactId() );
                }
                return result;
            }
        } );

        root.setDependencies( dependencies );

        return root;
    }

    /**
     * List.
     *
     * @param dependencies the dependencies
     * @param node the node
     * @param listener the listener
     */
    private void list( final List<DependencyResource> dependencies, final DependencyNode node,
                       final MissingDependenciesRepositoryListener listener )
    {
        // Pre-order depth-first walk: for children x and y, where y has child z, the order before
        // sorting is x, y, z. No deduplication happens, so an artifact reached by two paths
        // appears twice.
        final DependencyResource dependency = toDependency( node, listener );
        dependencies.add( dependency );

        for ( final DependencyNode child : node.getChildren() )
        {
            list( dependencies, child, listener );
        }
    }

    /**
     * Tree.
     *
     * @param node the node
     * @param listener the listener
     * @return the dependency resource
     */
    private DependencyResource tree( final DependencyNode node, final MissingDependenciesRepositoryListener listener )
    {
        // Each child subtree is built recursively and appended in child order to this node's
        // dependencies, so the nesting follows the collected graph exactly.
        final DependencyResource dependency = toDependency( node, listener );

        for ( final DependencyNode child : node.getChildren() )
        {
            dependency.getDependencies().add( tree( child, listener ) );
        }

        return dependency;
    }

    /**
     * To dependency.
     *
     * @param node the node
     * @param listener the listener
     * @return the dependency resource
     */
    private DependencyResource toDependency( final DependencyNode node,
                                             final MissingDependenciesRepositoryListener listener )
    {
        final DependencyResource dependency = new DependencyResource();
        // Coordinates, scope and optional flag all come from the node's Dependency and its
        // Artifact.
        final Artifact artifact = node.getDependency().getArtifact();
        dependency.setGroupId( artifact.getGroupId() );
        dependency.setArtifactId( artifact.getArtifactId() );
        dependency.setVersion( artifact.getVersion() );
        dependency.setExtension( artifact.getExtension() );
        dependency.setClassifier( artifact.getClassifier() );
        dependency.setScope( node.getDependency().getScope() );
        dependency.setOptional( node.getDependency().isOptional() );
        // The listener is queried per artifact, so each node in either output form carries its own
        // missing-descriptor flag.
        dependency.setMissingDescriptor( listener.isMissingDescriptor( artifact ) );
        return dependency;
    }

}
