/*
 * Serves one read-only REST call that returns a tree-view node for a path inside a repository. The
 * repository id comes from the URI template, and whatever follows the /content segment is taken as
 * the path within it, defaulting to the root "/". The ProcurementManager builds the node through
 * listNodes, and the node is converted to a DTO and wrapped in the response. A null node becomes
 * 404, and the exception mapping matches the rules resource: unknown repository 404, configuration
 * error 400, I/O error 500.
 */
package com.telralix.nexus.procurement.api;

import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.api.dto.ProcurementTreeViewResponseDTO;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.treeview.ProcurementTreeNode;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Plexus component allowing clients to access TreeView.
 */
@Path( ProcurementTreeViewPlexusResource.RESOURCE_URI )
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
@Named("ProcurementTreeViewPlexusResource")
@Singleton
public class ProcurementTreeViewPlexusResource
    extends AbstractProcurementPlexusResource
{
    
    // The template ends at /content; deeper segments are not template variables but are read in
    // get() as the remaining part of the reference.
    public static final String RESOURCE_URI = "/procurement/treeview/{repositoryIdKey}/content";
    
    @Inject
    public ProcurementTreeViewPlexusResource( ProcurementConfiguration configuration,
                                              ProcurementManager manager,
                                              ProductLicenseManager licenseManager,
                                              @Named( "Procurement" )
                                              Feature procurementFeature )
    {
        super( configuration, manager, licenseManager, procurementFeature );
        // Relaxing strict checking lets URIs longer than the template reach this resource, which
        // get() needs in order to read the trailing path.
        this.setRequireStrictChecking( false );
    }

    @Override
    public Object getPayloadInstance()
    {
        // Only GET is served, so no request body type is declared.
        return null;
    }

    @Override
    public String getResourceUri()
    {
        return ProcurementTreeViewPlexusResource.RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The "**" covers paths of any depth below content, all guarded by basic authentication
        // and the nexus:procurementtree permission.
        return new PathProtectionDescriptor( "/procurement/treeview/*/content/**", "authcBasic,perms[nexus:procurementtree]" );
    }

    @GET
    @ResourceMethodSignature(
        pathParams = @PathParam( "repositoryIdKey" ),
        output = ProcurementTreeViewResponseDTO.class )
    public Object get( Context context,
                       Request request,
                       Response response,
                       Variant variant )
        throws ResourceException
    {
        try
        {   
            // Takes the part of the URI after the matched template, undecoded and without the
            // query string, so a request ending in /content/org/foo yields "/org/foo".
            String path = request.getResourceRef().getRemainingPart( false, false );
            if ( StringUtils.isEmpty( path ) )
            {
                // A request that stops right at /content asks for the repository root.
                path = "/";
            }
            final Repository repository = this.getRepositoryRegistry().getRepository( this.getRepositoryId( request ) );
            final ProcurementTreeNode node = getProcurementManager().listNodes( repository, path );
            if ( node == null )
            {
                // listNodes gives null when it has no tree to return, which is reported to the
                // client as an unavailable index.
                throw new ResourceException( Status.CLIENT_ERROR_NOT_FOUND, "Target repository index unavailable." );
            }
            return new ProcurementTreeViewResponseDTO( node.toDTO() );
        }
        catch ( final NoSuchRepositoryException e )
        {
            throw new ResourceException( Status.CLIENT_ERROR_NOT_FOUND, e.getMessage() );
        }
        catch ( final ConfigurationException e )
        {
            this.getLogger().debug( e.getMessage(), e );
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage() );
        }
        catch ( final IOException e )
        {
            this.getLogger().warn( e.getMessage(), e );
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e.getMessage() );
        }
        
    }

}
