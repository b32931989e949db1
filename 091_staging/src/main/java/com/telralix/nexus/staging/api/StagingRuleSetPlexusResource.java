/*
 * Serves a single staging rule set addressed by the ruleSetIdKey path segment, supporting read,
 * update and delete through ruleSetManager. GET and DELETE take the id from the request attribute
 * named by RULE_SET_ID_KEY. PUT instead works from the body: the DTO is converted with
 * restToNexusModel and handed to updateRuleSet, and the path id is not read there. Responses
 * convert the manager's returned model with the third argument false.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingRuleSetDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetResponseDTO;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingRuleSetPlexusResource" )
@Path( "/staging/rule_sets/{ruleSetIdKey}" )
@Produces( { APPLICATION_XML, APPLICATION_JSON } )
@Consumes( { APPLICATION_XML, APPLICATION_JSON } )
public class StagingRuleSetPlexusResource
    extends AbstractStagingRuleSetPlexusResource
{
    // Used in the URI template, the @PathParam annotations and the attribute lookup, so the
    // router's variable name and the value read back always agree.
    public static final String RULE_SET_ID_KEY = "ruleSetIdKey";

    public StagingRuleSetPlexusResource()
    {
        setReadable( true );
        setModifiable( true );
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The wildcard covers every rule set id under this path with one permission entry.
        return new PathProtectionDescriptor( "/staging/rule_sets/*", "authcBasic,perms[nexus:stagingrulesets]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/staging/rule_sets/{" + RULE_SET_ID_KEY + "}";
    }

    /**
     * Get an existing staging rule set
     */
    @GET
    @ResourceMethodSignature( pathParams = @PathParam( value = RULE_SET_ID_KEY ), output = StagingRuleSetResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        StagingRuleSetResponseDTO result = new StagingRuleSetResponseDTO();
        // The id comes straight from the path attribute and is passed to readRuleSet without any
        // check of its own.
        result.setData( nexusToRestModel( ruleSetManager.readRuleSet( getStagingRuleSetId( request ) ), request, false ) );
        return result;
    }

    /**
     * Update an existing staging rule set
     */
    @PUT
    @ResourceMethodSignature( pathParams = @PathParam( value = RULE_SET_ID_KEY ), input = StagingRuleSetRequestDTO.class, output = StagingRuleSetResponseDTO.class )
    public Object put( Context context, Request request, Response response, Object payload )
        throws StagingResourceException
    {
        StagingRuleSetResponseDTO result = new StagingRuleSetResponseDTO();
        StagingRuleSetDTO dto = ( (StagingRuleSetRequestDTO) payload ).getData();
        // Which rule set is updated is decided by the model built from the body; the payload is
        // cast unchecked, as in the POST handler of the list resource.
        CStagingRuleSet ruleSet = ruleSetManager.updateRuleSet( restToNexusModel( dto ) );
        result.setData( nexusToRestModel( ruleSet, request, false ) );
        return result;
    }

    /**
     * Delete an existing staging rule set
     */
    @DELETE
    @ResourceMethodSignature( pathParams = @PathParam( value = RULE_SET_ID_KEY ) )
    public void delete( Context context, Request request, Response response )
        throws StagingResourceException
    {
        // The handler returns nothing, so the response carries no body from this method.
        ruleSetManager.deleteRuleSet( getStagingRuleSetId( request ) );
    }

    // ==================================================================================================================
    // Private methods

    private String getStagingRuleSetId( Request request )
    {
        // Reads the value the router stored under the template variable; it is null if the
        // attribute is absent.
        return (String) request.getAttributes().get( RULE_SET_ID_KEY );
    }

}
