/*
 * Serves GET /dependency by first verifying the license for the injected feature, then building a
 * dependency from query parameters and collecting its graph through the Maven bridge against Maven
 * repositories. The graph comes back either as a nested tree or as the root with one flat, sorted
 * list of all descendants. A MissingDependenciesRepositoryListener instance is handed to the
 * collection call and later queried by toDependency for every node, so both steps share that one
 * per-request object. If collection throws, the response instead holds one resource for the
 * requested coordinates, marked as missing its descriptor.
 */
package com.telralix.nexus.plugins.dependencyreport.rest;

import com.telralix.nexus.plugins.dependencyreport.rest.model.DependencyResource;
import com.telralix.nexus.plugins.dependencyreport.rest.model.DependencyResourceResponse;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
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
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "DependencyReportPlexusResource" )
@Path( "/dependency" )
public class DependencyReportPlexusResource
    extends AbstractPlexusResource
{

    protected static final String RESOURCE_URI = "/dependency";

    @Requirement
    private NexusMavenBridge bridge;

    @Requirement
    private RepositoryRegistry repositoryRegistry;

    @Requirement( role = ProductLicenseManager.class )
    private ProductLicenseManager licenseManager;

    @Requirement( role = Feature.class, hint = "DependencyReport" )
    private Feature feature;

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Requests to this URI must pass basic authentication and hold the nexus:dependency-report
        // permission.
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:dependency-report]" );
    }

    @Override
    public Object getPayloadInstance()
    {
        return new DependencyResource();
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );
        // Both model classes are registered so their XStream annotations govern the payload and
        // response serialization.
        xstream.processAnnotations( DependencyResource.class );
        xstream.processAnnotations( DependencyResourceResponse.class );
    }

    @GET
    @ResourceMethodSignature( queryParams = { @QueryParam( "g" ), @QueryParam( "a" ), @QueryParam( "v" ), @QueryParam( "e" ), @QueryParam( "c" ), @QueryParam( "r" ), @QueryParam( "f" ), @QueryParam( "s" ) }, output = DependencyResourceResponse.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        try
        {
            // The license check runs before any parameter is read, and a failure becomes HTTP 402
            // carrying the licensing message.
            licenseManager.verifyLicenseAndFeature( feature );
        }
        catch ( LicensingException e )
        {
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage(), e );
        }

        Form form = request.getResourceRef().getQueryAsForm();

        // determine scope
        String scope = form.getFirstValue( "s" );
        // isEmpty covers both a missing s and "s=" with no value, so either yields compile scope.
        if ( StringUtils.isEmpty( scope ) )
        {
            // set compile as default scope
            scope = "compile";
        }

        String gId = form.getFirstValue( "g" );
        String aId = form.getFirstValue( "a" );
        String v = form.getFirstValue( "v" );
        String c = form.getFirstValue( "c" );
        String t = form.getFirstValue( "e" );

        // Only the five request coordinates are supplied; every other Gav argument is null or
        // false.
        Gav gav = new Gav( gId, aId, v, c, t, null, null, null, false, null, false, null );
        Dependency dependency = Utils.createDependencyFromGav( gav, scope );

        // only Maven repositories are used for resolution
        List<MavenRepository> repositories;
        String repositoryIds = form.getFirstValue( "r" );
        // Only a missing r falls back to all repositories with the Maven facet; "r=" is not absent
        // and splits into a single empty id that is looked up like any other.
        if ( repositoryIds == null )
        {
            repositories = repositoryRegistry.getRepositoriesWithFacet( MavenRepository.class );
        }
        else
        {
            repositories = new ArrayList<MavenRepository>();
            // For r=central,releases the two lookups run in that order and the list keeps it; the
            // first id the registry rejects aborts the request with HTTP 400.
            for ( String repoId : repositoryIds.split( "," ) )
            {
                try
                {
                    repositories.add( repositoryRegistry.getRepositoryWithFacet( repoId, MavenRepository.class ) );
                }
                catch ( NoSuchRepositoryException e )
                {
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage(), e );
                }
            }
        }

        // A fresh listener per request keeps missing-descriptor flags from one resolution out of
        // another.
        MissingDependenciesRepositoryListener listener = new MissingDependenciesRepositoryListener();
        DependencyResourceResponse res = new DependencyResourceResponse();
        try
        {
            DependencyNode rootNode =
                bridge.collectDependencies( dependency, repositories,
                                                  new RepositoryListener[] { listener } );

            // Any f other than exactly "list", including none, produces the nested tree.
            if ( "list".equals( form.getFirstValue( "f" ) ) )
            {
                res.setData( list( rootNode, listener ) );
            }
            else
            {
                res.setData( tree( rootNode, listener ) );
            }
        }
        catch ( Exception e )
        {
            // The stack trace is logged only when debug is enabled; otherwise just the message,
            // both at warn level.
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().warn( "Unable to resolve dependency: " + e.getMessage(), e );
            }
            else
            {
                getLogger().warn( "Unable to resolve dependency: " + e.getMessage() );
            }

            // This fallback echoes the raw request coordinates, so it has no scope, no optional
            // flag and no children.
            DependencyResource dep = new DependencyResource();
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
     * The root is converted on its own while every descendant is gathered into one list and sorted
     * by groupId, then artifactId; version is not compared, so org.b:x, org.a:z, org.a:y become
     * org.a:y, org.a:z, org.b:x, and equal group and artifact keep their traversal order because
     * Collections.sort is stable.
     */
    protected DependencyResource list( DependencyNode node, MissingDependenciesRepositoryListener listener )
    {
        DependencyResource root = toDependency( node, listener );
        List<DependencyResource> dependencies = new ArrayList<DependencyResource>();
        for ( DependencyNode child : node.getChildren() )
        {
            list( dependencies, child, listener );
        }
        Collections.sort( dependencies, new Comparator<DependencyResource>()
        {
            public int compare( DependencyResource d1, DependencyResource d2 )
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
     * Pre-order walk: each node is added before its children, and an artifact reached through
     * several paths appears once per path.
     */
    private void list( List<DependencyResource> dependencies, DependencyNode node, MissingDependenciesRepositoryListener listener )
    {
        DependencyResource dependency = toDependency( node, listener );
        dependencies.add( dependency );
        for ( DependencyNode child : node.getChildren() )
        {
            list( dependencies, child, listener );
        }
    }

    /**
     * The resource tree mirrors the node graph one to one, each child appended to its parent's
     * dependency list in the node's child order.
     */
    private DependencyResource tree( DependencyNode node, MissingDependenciesRepositoryListener listener )
    {
        DependencyResource dependency = toDependency( node, listener );

        for ( DependencyNode child : node.getChildren() )
        {
            dependency.getDependencies().add( tree( child, listener ) );
        }

        return dependency;
    }

    /**
     * Coordinates come from the node's artifact, while scope and the optional flag come from the
     * dependency that wraps it.
     */
    private DependencyResource toDependency( DependencyNode node, MissingDependenciesRepositoryListener listener )
    {
        DependencyResource dependency = new DependencyResource();
        Artifact artifact = node.getDependency().getArtifact();
        dependency.setGroupId( artifact.getGroupId() );
        dependency.setArtifactId( artifact.getArtifactId() );
        dependency.setVersion( artifact.getVersion() );
        dependency.setExtension( artifact.getExtension() );
        dependency.setClassifier( artifact.getClassifier() );
        dependency.setScope( node.getDependency().getScope() );
        dependency.setOptional( node.getDependency().isOptional() );
        // The flag is whatever the listener recorded for this artifact during collection, so it
        // depends on the listener passed to collectDependencies.
        dependency.setMissingDescriptor( listener.isMissingDescriptor( artifact ) );
        return dependency;
    }

}
