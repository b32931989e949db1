/*
 * Serves REST calls on one repository's procurement rules. GET lists its rules, filtered by the
 * ids in the "ids" query parameter, POST adds one rule described by a ProcurementRuleRequestDTO,
 * and DELETE removes the rules named in "ids". Each handler resolves the repository from the
 * request through the registry, delegates the work to the ProcurementManager and maps checked
 * exceptions the same way: unknown repository to 404, configuration errors to 400 (logged at
 * debug), I/O errors to 500 (logged at warn) and licensing errors to 402. POST and DELETE check
 * the license through the inherited isLicenseValid before doing anything else. Private helpers
 * convert between domain objects and DTOs in both directions.
 */
package com.telralix.nexus.procurement.api;

import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.api.dto.ProcurementArtifactCoordinateDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRuleDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRuleListResponseDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRuleRequestDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRuleResponseDTO;
import com.telralix.nexus.procurement.api.dto.ProcurmentPropertyDTO;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.rules.ProcurementRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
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
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Plexus component allowing clients to list, add and remove procurement rules of a repository.
 */
@Path(ProcurementRulesPlexusResource.RESOURCE_URI)
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
@Named("ProcurementRulesPlexusResource")
@Singleton
public class ProcurementRulesPlexusResource
    extends AbstractProcurementPlexusResource
{
    
    // The {repositoryIdKey} segment is what the handlers pass on to the inherited getRepositoryId;
    // getResourceUri returns this same constant, so the route and the @Path value stay identical.
    public static final String RESOURCE_URI = "/procurement/resolutions/{repositoryIdKey}";
    
    @Inject
    public ProcurementRulesPlexusResource( ProcurementConfiguration configuration,
                                           ProcurementManager manager,
                                           ProductLicenseManager licenseManager,
                                           @Named( "Procurement" )
                                           Feature procurementFeature )
    {
        super( configuration, manager, licenseManager, procurementFeature );
        // Marks the resource as modifiable so the framework dispatches POST and DELETE to the
        // handlers below, not only GET.
        this.setModifiable( true );
    }

    @Override
    public Object getPayloadInstance()
    {
        // The framework deserializes POST bodies into this type, which is why post() can cast its
        // obj argument to ProcurementRuleRequestDTO.
        return new ProcurementRuleRequestDTO(); 
    }

    @Override
    public String getResourceUri()
    {
        return ProcurementRulesPlexusResource.RESOURCE_URI;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // The wildcard stands for any repository id, so every method on every repository requires
        // basic authentication plus the nexus:procurementresolution permission.
        return new PathProtectionDescriptor( "/procurement/resolutions/*", "authcBasic,perms[nexus:procurementresolution]" );
    }

    @GET
    @ResourceMethodSignature(
        pathParams = @PathParam( "repositoryIdKey" ),
        output = ProcurementRuleListResponseDTO.class )
    public Object get( Context context,
                       Request request,
                       Response response,
                       Variant variant )
        throws ResourceException
    {
        try
        {
            final Repository repository = this.getRepositoryRegistry().getRepository( this.getRepositoryId( request ) );
            // The ids come from the same query parsing that DELETE uses; when the parameter is
            // absent an empty set is passed to the manager.
            Set<ProcurementRule> rules = getProcurementManager().listProcurementRules( repository, getResolutionIds( request ));
            final ProcurementRuleListResponseDTO resp = new ProcurementRuleListResponseDTO();
            // The response list is filled from a HashSet, so the order of rules in the output is
            // unspecified.
            resp.getData().addAll( toProcurementRuleDTOs( rules ) );
            return resp;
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
    
    @POST
    @ResourceMethodSignature( 
        pathParams = @PathParam( "repositoryIdKey" ),
        input = ProcurementRuleRequestDTO.class,
        output = ProcurementRuleResponseDTO.class )
    public Object post( Context context,
                        Request request,
                        Response response,
                        Object obj ) throws ResourceException
    {
        // The license is checked before the body is read, so an unlicensed caller gets 402 even
        // for a malformed request or an unknown repository.
        if ( !isLicenseValid() )
        {
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, "Invalid Nexus License" );
        }
        
        final ProcurementRuleRequestDTO resolution = (ProcurementRuleRequestDTO) obj;

        if ( resolution.getData() == null )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Empty message." );
        }

        final List<ProcurmentPropertyDTO> props = resolution.getData().getProperties();
        // Flattens the property list into a map; if a key repeats, the later entry wins, e.g.
        // [(a,1),(a,2)] becomes {a=2}.
        final Map<String, String> propMap = new HashMap<String, String>();
        for ( final ProcurmentPropertyDTO prop : props )
        {
            propMap.put( prop.getKey(), prop.getValue() );
        }
        
        try
        {
            final Repository repository = this.getRepositoryRegistry().getRepository( this.getRepositoryId( request ) );
            // The manager gets the coordinate converted from its DTO, the rule type id and the
            // property map; a LicensingException raised here is also mapped to 402.
            final ProcurementRule rule = getProcurementManager().addProcurementRule( repository,
                                                                  toArtifactCoordinate( resolution.getData().getArtifactCoordinate() ),
                                                                  resolution.getData().getRuleTypeId(),
                                                                  propMap );
            final ProcurementRuleResponseDTO dto = new ProcurementRuleResponseDTO();
            // The response echoes the rule as the manager returned it, so it carries the id the
            // client needs for a later DELETE.
            dto.setData( toProcurementRuleDTO( rule ) );
            return dto;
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
        catch ( final LicensingException e )
        {
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage() );
        }
    }
    
    @DELETE
    @ResourceMethodSignature( pathParams = @PathParam( "repositoryIdKey" ),
                              queryParams = @QueryParam( "ids" ) )
    public void delete( final Context context,
                        final Request request,
                        final Response response ) throws ResourceException
    {
        if ( !isLicenseValid() )
        {
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, "Invalid Nexus License" );
        }
        
        try
        {
            final Repository repository = this.getRepositoryRegistry().getRepository( this.getRepositoryId( request ) );
            // The repository is resolved before ids are checked, so an unknown repository yields
            // 404 even when "ids" is missing.
            final Set<String> ids = getResolutionIds( request );
            if ( ids.isEmpty() )
            {
                // None of the catch clauses below handles ResourceException, so this 400 reaches
                // the client unchanged.
                throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Missing parameter 'ids'." );
            }
            // Nothing is returned; on success the status is left to the framework.
            getProcurementManager().removeProcurementRule( repository, ids );
            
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
        catch ( final LicensingException e )
        {
            throw new ResourceException( Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage() );
        }
    }
    
    // Reads the first "ids" query value, matching the parameter name case-insensitively, and
    // splits it on commas without trimming. For example "a,b,a" gives {a,b}, "a, b" gives {"a","
    // b"}, "a,," gives {"a"} because split drops trailing empty strings, and ",a" gives {"","a"}.
    // A missing or empty value yields an empty set rather than null.
    protected Set<String> getResolutionIds( Request req ) throws ResourceException
    {
        final Form query = req.getResourceRef().getQueryAsForm();
        final String ids = query.getFirstValue( "ids", true );
        final HashSet<String> idSet = new HashSet<String>();
        if ( StringUtils.isNotEmpty( ids ) )
        {   
            idSet.addAll( Arrays.asList( ids.split( "," ) ) );
        }
        return idSet;
    }
    
    
    private ProcurementArtifactCoordinateDTO toArtifactCoordinateDTO( final ArtifactCoordinate coordinate )
    {
        // Copies group id, artifact id and version field by field; the reverse helper below does
        // the same in the other direction.
        return new ProcurementArtifactCoordinateDTO( coordinate.getGroupId(), coordinate.getArtifactId(), coordinate.getVersion() );
    }
    
    private ArtifactCoordinate toArtifactCoordinate( final ProcurementArtifactCoordinateDTO dto )
    {
        return new ArtifactCoordinate( dto.getGroupId(), dto.getArtifactId(), dto.getVersion() );
    }
    

    private Set<ProcurementRuleDTO> toProcurementRuleDTOs( final Set<ProcurementRule> rules )
    {
        // Each rule is converted by toProcurementRuleDTO; an empty input set yields an empty
        // result set.
        final Set<ProcurementRuleDTO> dtos = new HashSet<ProcurementRuleDTO>();
        for ( final ProcurementRule rule : rules )
        {
            dtos.add( toProcurementRuleDTO( rule ) );
        }
        return dtos;
    }

    private ProcurementRuleDTO toProcurementRuleDTO( final ProcurementRule rule )
    {
        final ProcurementRuleDTO dto = new ProcurementRuleDTO();
        dto.setArtifactCoordinate( toArtifactCoordinateDTO( rule.getArtifactCoordinate() ) );
        dto.setId( rule.getId() );
        // The rule type is exposed only by its type string, the same kind of value POST accepts as
        // ruleTypeId.
        dto.setRuleTypeId( rule.getRuleType().getType() );
        dto.setProperties( toPropertyDTOList( rule.getProperties() ) );
        return dto;
    }
    
    private List<ProcurmentPropertyDTO> toPropertyDTOList( final Map<String, String> properties )
    {
        // Sized to the map up front; the list order follows the map's iteration order.
        final List<ProcurmentPropertyDTO> propDTOs = new ArrayList<ProcurmentPropertyDTO>( properties.size() );
        for ( final Map.Entry<String, String> entry : properties.entrySet() )
        {
            propDTOs.add( new ProcurmentPropertyDTO( entry.getKey(), entry.getValue() ) );
        }
        return propDTOs;
    }
}
