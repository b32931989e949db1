/*
 * Exposes a staging group repository as one level of a browsable tree. The group id comes from the
 * URL path, and the stage record lookup runs first, so an unknown id fails before any group data
 * is read. Each distinct member becomes one content entry that carries its stage description and
 * creation time. Members that are groups link back to this same resource so a client can expand
 * them level by level. Plain members are leaves that link to their repository. Access failures map
 * to 403 and missing repositories to 404.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.NoSuchRepositoryAccessException;
import org.sonatype.nexus.rest.model.ContentListResource;
import org.sonatype.nexus.rest.model.ContentListResourceResponse;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingGroupedProfileTreePlexusResource" )
@Path( "/staging/profile_repositories/tree/{groupRepoId}")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class StagingGroupedProfileTreePlexusResource
        extends AbstractStagingPlexusResource
{
    // This prefix is used both for the protection pattern and for building child links in
    // createRepositoryStagingGroupReference, so changing it moves both together.
    private static final String RESOURCE_URI_PART = "/staging/profile_repositories/tree/";

    private static final String GROUP_REPOSITORY_ID = "groupRepoId";

    // The braced segment is the path variable whose value the framework stores in the request
    // attributes under GROUP_REPOSITORY_ID, which get reads back.
    public static final String RESOURCE_URI = "/staging/profile_repositories/tree/{" + GROUP_REPOSITORY_ID + "}";

    @Override
    public Object getPayloadInstance()
    {
        // Only GET is served here, so no request body type is supplied.
        return null;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The trailing wildcard extends the same basic-auth and staging profile repository
        // permission check to every group id appended to the prefix.
        return new PathProtectionDescriptor( RESOURCE_URI_PART + "*",
                "authcBasic,perms[nexus:stagingprofilerepos]" );
    }

    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    @GET
    @ResourceMethodSignature( output = ContentListResourceResponse.class , pathParams = {@PathParam( "groupRepoId" )} )
    @Override
    public Object get( Context context, Request request, Response response, Variant variant )
            throws StagingResourceException
    {
        // get the groupId
        String groupRepoId = (String) request.getAttributes().get( GROUP_REPOSITORY_ID );

        // The attribute is absent when the path variable was not bound, which is reported as a 400
        // rather than letting a null id reach the lookups.
        if ( groupRepoId == null )
        {
            throw StagingResourceException.withMessage( Status.CLIENT_ERROR_BAD_REQUEST, "Request missing group id." );
        }

        try
        {

            // get the profile repository to ensure existence/permissions. throws a not found exception if it is not present
            this.getManager().getStageRepositoryById(groupRepoId);

            // get the group repository
            GroupRepository groupRepo = this.getRepositoryRegistry().getRepositoryWithFacet(groupRepoId, GroupRepository.class);

            // One entry is added per distinct member; an empty group yields a response with no
            // entries.
            ContentListResourceResponse result = new ContentListResourceResponse();

            // now get the list and loop
            Set<String> uniqueNames = new HashSet<String>();

            // Member order from the group is kept, and the set drops repeats, so members [a, b, a]
            // produce entries a then b.
            for (Repository memberRepo : groupRepo.getMemberRepositories()) {

                // do not put the same repository twice
                if (!uniqueNames.contains(memberRepo.getId())) {

                    // get the profile repository stage
                    CStageRepository stageRepository = this.getManager().getStageRepositoryById(memberRepo.getId());

                    ContentListResource r = new ContentListResource();
                    // The entry shows the member's display name, while duplicate detection and
                    // links use its id.
                    r.setText( memberRepo.getName() );

                    // Every member needs its own stage record; there is no catch inside the loop,
                    // so one failed lookup aborts the whole listing instead of skipping that
                    // member.
                    r.setDescription(stageRepository.getDescription());

                    // different resource uri for group repos and plain
                    // repos
                    if ( GroupRepository.class.isInstance( memberRepo ) )
                    {
                        // Nested groups are marked non-leaf and point to this resource with the
                        // member id, so the tree can be walked recursively.
                        r.setLeaf( false );
                        r.setResourceURI( this.createRepositoryStagingGroupReference( request, memberRepo.getId() ).toString() );
                    }
                    else
                    {
                        r.setLeaf( true );
                        // Plain repositories are leaves whose link is the repository reference
                        // built by the base class.
                        r.setResourceURI( this.createRepositoryReference( request, memberRepo.getId() ).toString() );
                    }

                    // get the profile repository stage creation date
                    r.setLastModified(new Date(stageRepository.getCreated()));

                    // No size is computed for staged repositories, so -1 is sent.
                    r.setSizeOnDisk( -1 );

                    result.addData( r );

                    // The id is recorded only after its entry is added.
                    uniqueNames.add(memberRepo.getId());
                }
            }

            return result;

        }
        catch ( NoSuchRepositoryAccessException e )
        {
            throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage() );
        }
        catch ( NoSuchRepositoryException e )
        {
            throw StagingResourceException.withCauseAndMessage( Status.CLIENT_ERROR_NOT_FOUND, e, e.getMessage() );
        }

    }

    protected Reference createRepositoryStagingGroupReference( Request request, String groupId )
    {
        // For member "grp1" this gives the context root followed by
        // service/local/staging/profile_repositories/tree/grp1.
        return createReference( getContextRoot( request ), "service/local" + RESOURCE_URI_PART + groupId ).getTargetRef();
    }
}
