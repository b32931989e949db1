/*
 * Accepts multipart artifact uploads at /staging/upload and stores them in a staging repository
 * chosen by the staging manager instead of a repository named by the client. While the parent
 * resource stores the upload, it builds its store request through getResourceStoreRequest. That
 * method turns the coordinates into a maven2 path, asks the staging manager for a target
 * repository, and records that repository's id on the request under STAGING_REPOSITORY_ID. It also
 * copies caller details into the request context. Once the parent returns, upload reads the id
 * back and scans all profiles for the one owning that repository, so the store-request step must
 * run first for the response to be augmented.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingArtifactCoordinate;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.maven.ArtifactStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.maven.packaging.ArtifactPackagingMapper;
import org.sonatype.nexus.rest.artifact.AbstractArtifactPlexusResource;
import org.sonatype.nexus.rest.model.ArtifactCoordinate;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Extension of {@link AbstractArtifactPlexusResource} that handles uploading content into staging
 * repositories.
 */
@Component(role = PlexusResource.class, hint = "StagingUploadPlexusResource")
public class StagingUploadPlexusResource
    extends AbstractArtifactPlexusResource
{

    /**
     * Used in two places: to pick the target repository for a deploy request, and to list profiles
     * when looking up which profile owns a repository.
     */
    @Requirement
    private StagingManager stagingManager;

    /**
     * Supplies a file extension when the client sends a packaging but no extension.
     */
    @Requirement
    private ArtifactPackagingMapper packagingMapper;

    /**
     * The maven2 layout calculator; it turns the built Gav into the repository path that the
     * staging manager uses to select a repository.
     */
    @Requirement( role = GavCalculator.class, hint = "maven2" )
    private GavCalculator gavCalculator;

    /**
     * Request-attribute key for the target repository id; getResourceStoreRequest writes it and
     * upload reads it during the same request.
     */
    public static String STAGING_REPOSITORY_ID = "staging.repository.id";

    public StagingUploadPlexusResource()
    {
        super();

        // The resource only takes modifying requests such as the upload POST and serves no reads.
        setReadable( false );

        setModifiable( true );
    }

    @Override
    public List<Variant> getVariants()
    {
        // HTML is the only variant, which matches the HTML page built by
        // buildUploadFailedHtmlResponse on failure.
        return Collections.singletonList( new Variant( MediaType.TEXT_HTML ) );
    }

    @Override
    public boolean acceptsUpload()
    {
        return true;
    }

    @Override
    public Object getPayloadInstance()
    {
        // No DTO is deserialized, because the body arrives as multipart FileItems passed to
        // upload.
        return null;
    }

    public String getResourceUri()
    {
        return "/staging/upload";
    }

    public PathProtectionDescriptor getResourceProtection()
    {
        // Requires basic authentication plus the nexus:stagingupload permission on this exact URI.
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:stagingupload]" );
    }

    /**
     * Staging-specific handling of uploads. The upload is stored by the parent resource, and the resulting
     * artifact coordinate is augmented with the id of the staging repository it went to and the id of the
     * staging profile owning that repository. Any failure is turned into an HTML failure response.
     */
    @Override
    public Object upload( Context context, Request request, Response response, List<FileItem> files )
        throws ResourceException
    {
        try
        {
            // The parent stores the files and is expected to call getResourceStoreRequest below,
            // which puts the chosen repository id on the request. A String result is passed back
            // unchanged.
            Object result = super.upload( context, request, response, files );

            // try to augment it with profileId so it's provided
            if ( result instanceof String )
            {
                // nothing to augment
                return result;
            }
            else if ( result instanceof ArtifactCoordinate )
            {
                // Wraps the base coordinate so the repository and profile ids can be added to it.
                StagingArtifactCoordinate coord = new StagingArtifactCoordinate( (ArtifactCoordinate) result );

                // the repository id was stored on the request while building the store request
                String stagingRepoId = (String) request.getAttributes().get( STAGING_REPOSITORY_ID );

                // A null id means no store request was built through this class for this request,
                // so the repository cannot be reported.
                if ( stagingRepoId == null )
                {
                    throw new ResourceException(
                        Status.SERVER_ERROR_INTERNAL,
                        "Staging Upload was not able to retrieve repository id to send in response."
                    );
                }

                coord.setRepositoryId( stagingRepoId );

                // Reverse lookup across all profiles; it returns null when no profile lists the
                // repository.
                String profileId = getProfileIdFromRepositoryId( stagingRepoId );

                if ( profileId == null )
                {
                    throw new ResourceException(
                        Status.SERVER_ERROR_INTERNAL,
                        "Staging Upload was not able to retrieve profile id to send in response."
                    );
                }

                coord.setProfileId( profileId );

                result = coord;
            }

            return result;
        }
        catch ( Throwable t )
        {
            // Every failure ends up here, including the two internal-error ResourceExceptions
            // thrown above, and becomes an HTML failure page instead of propagating.
            return buildUploadFailedHtmlResponse( t, request, response );
        }
    }

    /**
     * Nested scan over every profile and each of its staging repositories, returning the first
     * owning profile's id or null. For example, with profile A holding r1 and r2 and profile B
     * holding r3, the id "r3" returns "B". Cost grows with the total number of staging
     * repositories.
     */
    protected String getProfileIdFromRepositoryId( String repositoryId )
    {
        for ( CProfile profile : stagingManager.listProfiles() )
        {
            for ( CStageRepository repo : profile.getStagingRepositories() )
            {
                if ( repo.getId().equals( repositoryId ) )
                {
                    return profile.getId();
                }
            }
        }
        return null;
    }

    @Override
    protected ArtifactStoreRequest getResourceStoreRequest( Request request, boolean localOnly, boolean remoteOnly,
                                                            String repositoryId, String g, String a, String v,
                                                            String p, String c, String e )
        throws ResourceException
    {
        // At least one of packaging and extension is required; if both are blank the request is
        // rejected with 400 before any repository is chosen.
        if ( StringUtils.isBlank( p ) && StringUtils.isBlank( e ) )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                "Staging Upload tried with both 'packaging' and/or 'extension' being empty! "
                    + "One of these values is mandatory!" );
        }

        // A given extension always wins; packaging only fills in a blank extension through the
        // mapper.
        if ( StringUtils.isBlank( e ) )
        {
            // we deduce the extension from packaging
            e = packagingMapper.getExtensionForPackaging( p );
        }

        // a blank classifier means no classifier
        if ( StringUtils.isBlank( c ) )
        {
            // Normalising to null keeps an empty or whitespace classifier out of the Gav and the
            // computed path.
            c = null;
        }

        // Only group, artifact, version, classifier and extension are set; the remaining Gav
        // fields are left null or false.
        Gav gav = new Gav( g, a, v, c, e, null, null, null, false, null, false, null );

        // the staging manager selects the target repository based on the artifact path and the request
        final RestDeployRequest dr =
            RestDeployRequest.createFrom( "maven2", gavCalculator.gavToPath( gav ), request, AcceptMode.UPLOAD );

        try
        {
            // The cast assumes the staging manager returns a Maven repository. The checked
            // exceptions handled below come from this selection call.
            MavenRepository repository = (MavenRepository) stagingManager.getRepositoryForDeployRequest( dr );

            // Recorded here so upload can later report the repository id and resolve its profile.
            request.getAttributes().put( STAGING_REPOSITORY_ID, repository.getId() );

            ArtifactStoreRequest result = new ArtifactStoreRequest( repository, gav, localOnly, remoteOnly );

            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug(
                    "Created ArtifactStoreRequest request for " + result.getRequestPath() + " in repository "
                        + repository.getId()
                );
            }

            // These context entries describe the caller for whatever handles the stored item
            // downstream.
            result.getRequestContext().put( "request.address", getValidRemoteIPAddress( request ) );

            // The user recorded is the HTTP challenge identifier if there is one, otherwise the
            // current Shiro subject's principal; if neither exists, no user entry is written.
            if ( request.getChallengeResponse() != null && request.getChallengeResponse().getIdentifier() != null )
            {
                result.getRequestContext().put( "request.user", request.getChallengeResponse().getIdentifier() );
            }
            else
            {
                Subject subject = SecurityUtils.getSubject();

                if ( subject != null && subject.getPrincipal() != null )
                {
                    result.getRequestContext().put( "request.user", subject.getPrincipal().toString() );
                }
            }

            // Only for confidential (HTTPS) requests: mark the context, and attach client
            // certificates if the connector placed them on the request.
            if ( request.isConfidential() )
            {
                result.getRequestContext().put( "request.isConfidential", Boolean.TRUE );

                List<?> certs =
                    (List<?>) request.getAttributes().get( "org.restlet.https.clientCertificates" );

                if ( certs != null )
                {
                    result.getRequestContext().put( "request.certificates", certs );
                }
            }

            // Both the application root URL and the original request URL are recorded for
            // downstream use.
            result.getRequestContext().setRequestAppRootUrl( getContextRoot( request ).toString() );
            result.getRequestContext().setRequestUrl( request.getOriginalRef().toString() );

            return result;
        }
        catch ( ProfileSelectionException pse )
        {
            // Exception mapping: profile-selection and workflow failures give 400, configuration
            // and I/O failures give 500, access denied gives 403 and is logged at error level, and
            // licensing gives 402 without the cause attached.
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( pse.getMessage(), pse );
            }

            // profile selection failures are sent to the user as 400
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, pse.getMessage(), pse );
        }
        catch ( StagingWorkflowException sce )
        {
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( sce.getMessage(), sce );
            }

            // workflow failures are sent to the user as 400
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, sce.getMessage(), sce );
        }
        catch ( StagingConfigurationException sce )
        {
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( sce.getMessage(), sce );
            }

            // this is bad, server-side error
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, sce.getMessage(), sce );
        }
        catch ( IOException e1 )
        {
            if ( getLogger().isDebugEnabled() )
            {
                getLogger().debug( e1.getMessage(), e1 );
            }

            // so this is bad, server-side error
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e1.getMessage(), e1 );
        }
        catch ( AccessDeniedException e1 )
        {
            // Unlike the other branches, denial is always logged at error level, not only when
            // debug is enabled.
            getLogger().error( e1.getMessage(), e1 );

            throw new ResourceException( Status.CLIENT_ERROR_FORBIDDEN, e1.getMessage(), e1 );
        }
        catch ( LicensingException le )
        {
            // Only the message is forwarded; the licensing exception is not attached as the cause.
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, le.getMessage() );
        }

    }
}
