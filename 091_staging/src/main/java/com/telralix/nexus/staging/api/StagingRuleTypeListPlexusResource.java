/*
 * Serves a read-only list of the staging rule types known to the injected StagingRuleSetManager.
 * Each StagingRuleType is mapped to a DTO carrying its id, name, description and a URI built under
 * this resource's path. GET is the only handler, and no request payload type is declared.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingRuleSetManager;
import com.telralix.nexus.staging.api.dto.StagingRuleTypeDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleTypeListResponseDTO;
import com.telralix.nexus.staging.rule.StagingRuleType;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingRuleTypeListPlexusResource" )
@Path( "/staging/rule_types" )
@Produces( { APPLICATION_XML, APPLICATION_JSON } )
@Consumes( { APPLICATION_XML, APPLICATION_JSON } )
public class StagingRuleTypeListPlexusResource
    extends AbstractStagingPlexusResource
{
    // Injected by Plexus at component creation; the class declares and injects this field itself.
    @Requirement
    private StagingRuleSetManager ruleSetManager;

    public StagingRuleTypeListPlexusResource()
    {
        setReadable( true );
        // Modifiable is off, so only reads are served.
        setModifiable( false );
    }

    @Override
    public Object getPayloadInstance()
    {
        // Returning null declares that this resource takes no request body, matching its GET-only
        // use.
        return null;
    }

    @Override
    public String getResourceUri()
    {
        return "/staging/rule_types";
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The protected pattern is derived from getResourceUri so both stay in step.
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:stagingruletypes]" );
    }

    /**
     * Get a list of all available staging rule types
     */
    @GET
    @ResourceMethodSignature( output = StagingRuleTypeListResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        StagingRuleTypeListResponseDTO result = new StagingRuleTypeListResponseDTO();

        // The output order follows listRuleTypes; an empty result produces a response with no
        // entries.
        for ( StagingRuleType stagingRuleType : ruleSetManager.listRuleTypes() )
        {
            result.addStagingRule( nexusToRestModel( stagingRuleType, request ) );
        }

        return result;
    }

    // ==================================================================================================================
    // Private methods

    private StagingRuleTypeDTO nexusToRestModel( StagingRuleType stagingRuleType, Request request )
    {
        StagingRuleTypeDTO dto = new StagingRuleTypeDTO();
        dto.setId( stagingRuleType.getId() );
        dto.setName( stagingRuleType.getName() );
        dto.setDescription( stagingRuleType.getDescription() );
        // The resource URI is built by createChildReference from the request, this resource and
        // the type's id, then converted to a string, so each entry points to a child path keyed by
        // its id.
        dto.setResourceURI( createChildReference( request, this, stagingRuleType.getId() ).toString() );
        return dto;
    }

}
