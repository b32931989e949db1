/*
 * Serves the collection endpoint for staging rule sets. GET converts every rule set listed by
 * ruleSetManager into one list response. POST takes a rule set DTO from the request body, has the
 * manager create it, and returns the created rule set as the manager hands it back. Both
 * conversions pass true as the third argument of nexusToRestModel, whereas the single-rule-set
 * resource passes false.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingRuleSetDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetListResponseDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetResponseDTO;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "StagingRuleSetListPlexusResource" )
@Path( "/staging/rule_sets" )
@Produces( { APPLICATION_XML, APPLICATION_JSON } )
@Consumes( { APPLICATION_XML, APPLICATION_JSON } )
public class StagingRuleSetListPlexusResource
    extends AbstractStagingRuleSetPlexusResource
{

    public StagingRuleSetListPlexusResource()
    {
        setReadable( true );
        // Modifiable is switched on so POST requests are accepted in addition to GET.
        setModifiable( true );
    }

    @Override
    public String getResourceUri()
    {
        return "/staging/rule_sets";
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Building the pattern from getResourceUri keeps the protected path and the served path
        // identical if either is edited.
        return new PathProtectionDescriptor( getResourceUri(), "authcBasic,perms[nexus:stagingrulesets]" );
    }

    /**
     * Get a list of staging rule sets.
     */
    @GET
    @ResourceMethodSignature( output = StagingRuleSetListResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws StagingResourceException
    {
        StagingRuleSetListResponseDTO result = new StagingRuleSetListResponseDTO();

        // Entries keep the order in which listRuleSets returns them; no rule sets gives an empty
        // list.
        for ( CStagingRuleSet ruleSet : ruleSetManager.listRuleSets() )
        {
            result.addData( nexusToRestModel( ruleSet, request, true ) );
        }

        return result;
    }

    /**
     * Create new staging rule set
     */
    @POST
    @ResourceMethodSignature( input = StagingRuleSetRequestDTO.class, output = StagingRuleSetResponseDTO.class )
    public Object post( Context context, Request request, Response response, Object payload )
        throws StagingResourceException
    {
        StagingRuleSetResponseDTO result = new StagingRuleSetResponseDTO();
        // The payload is cast without a check, so a body of any other type fails with
        // ClassCastException.
        StagingRuleSetDTO dto = ( (StagingRuleSetRequestDTO) payload ).getData();
        // The DTO is first turned into the persistence model, and the result is built from what
        // createRuleSet returns rather than from the submitted DTO.
        CStagingRuleSet ruleSet = ruleSetManager.createRuleSet( restToNexusModel( dto ) );
        result.setData( nexusToRestModel( ruleSet, request, true ) );
        return result;
    }

}
