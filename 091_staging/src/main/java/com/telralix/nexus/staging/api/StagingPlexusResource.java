/*
 * Serves content requests under the staging deploy path, where the target repository is chosen by
 * the staging manager instead of being named in the URL. The inherited content handling is reused.
 * Two parts are replaced: every store request built by the superclass gets an authorization flag
 * in its context, and store resolution builds a DEPLOY-mode request from the repository type and
 * content path and hands it to the staging manager. Each failure type from the manager becomes a
 * specific HTTP status. Metadata paths are the one exception, since they surface as a missing
 * repository.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingWorkflowException;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "stagingDeploy" )
@Path( "/staging/deploy/{repositoryType}" )
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class StagingPlexusResource
    extends AbstractResourceStoreContentPlexusResource
    implements PlexusResource
{

    // Name of the path attribute holding the repository type; it is shared by the URI template and
    // the lookup in getResourceStore.
    public static final String REPOSITORY_TYPE_KEY = "repositoryType";

    @Requirement
    private StagingManager stagingManager;

    public String getResourceUri()
    {
        return "/staging/deploy/{" + REPOSITORY_TYPE_KEY + "}";
    }

    public PathProtectionDescriptor getResourceProtection()
    {
        // The double wildcard covers deploy paths of any depth below the type segment.
        return new PathProtectionDescriptor( "/staging/deploy/**", "contentAuthcBasic,perms[nexus:stagingdeploy]" );
    }

    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    protected ResourceStoreRequest getResourceStoreRequest( Request request )
    {
        // The superclass builds the request from the URL first, and the flag is then added to its
        // context, so every store request this resource produces carries it.
        ResourceStoreRequest rsr = super.getResourceStoreRequest( request );

        rsr.getRequestContext().put( "request.authorized", Boolean.TRUE );

        return rsr;
    }

    @Override
    protected ResourceStore getResourceStore(Request request)
            throws NoSuchResourceStoreException, StagingResourceException
    {
        // If the type segment is missing this is null, and it is passed to createFrom unchanged.
        String repositoryType = (String) request.getAttributes().get( REPOSITORY_TYPE_KEY );

        // The content path from the request plus DEPLOY mode let the manager pick a profile and
        // its repository for this upload.
        final RestDeployRequest dr = RestDeployRequest.createFrom( repositoryType, getResourceStorePath( request ), request, AcceptMode.DEPLOY );

        try
        {

            return stagingManager.getRepositoryForDeployRequest( dr );

        }
        catch ( ProfileSelectionException e )
        {
            // The stack trace is built into a log entry only when debug is on, because selection
            // failures are client errors reported as 400.
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( e.getMessage(), e );
            }
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( StagingWorkflowException e )
        {
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( e.getMessage(), e );
            }
            // For example, com/ex/lib/maven-metadata.xml takes this branch, while
            // com/ex/lib/1.0/lib-1.0.jar falls through to the 400 below.
            if (dr.getPath().endsWith("maven-metadata.xml")) {
                // metadata requests before the staging repository exists are reported as a missing repository
                throw new NoSuchRepositoryException("Staging repository does not exist yet!", e);
            }
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( StagingConfigurationException e )
        {
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( e.getMessage(), e );
            }
            // Configuration and I/O failures are server-side problems and map to 500.
            throw StagingResourceException.withCause( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( IOException e )
        {
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( e.getMessage(), e );
            }
            throw StagingResourceException.withCause( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( AccessDeniedException e )
        {
            // Unlike the other cases, access denial is always logged at error level before being
            // answered with 403.
            getLogger().error(e.getMessage(), e);
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_FORBIDDEN, e );
        }
        catch ( LicensingException e )
        {
            // Licensing failures map to 402 and are not logged here.
            throw StagingResourceException.withCause( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e );
        }
    }

}
