/*
 * Exposes a read-only REST listing of the procurement rule types the rule type registry supports.
 * Each type is converted to a DTO carrying its id, name, description and property descriptors, so
 * clients can learn which properties a rule of that type accepts and which are required. Access
 * needs basic authentication and the nexus:procurementrepos permission.
 */
package com.telralix.nexus.procurement.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.api.dto.ProcurementRulePropertyDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRuleTypeDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRuleTypeListResponseDTO;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.rules.ProcurementRulePropertyDescriptor;
import com.telralix.nexus.procurement.rules.RuleType;
import com.telralix.nexus.procurement.rules.RuleTypeRegistry;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

@Path("/procurement/rules")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Named("ProcurementRuleTypeListPlexusResource")
@Singleton
public class ProcurementRuleTypeListPlexusResource
    extends AbstractProcurementPlexusResource
{
  private final RuleTypeRegistry ruleTypeRegistry;

  @Inject
  public ProcurementRuleTypeListPlexusResource(final ProcurementConfiguration configuration,
                                               final ProcurementManager procurementManager,
                                               final ProductLicenseManager licenseManager,
                                               @Named("Procurement") final Feature feature,
                                               final RuleTypeRegistry ruleTypeRegistry)
  {
    super(configuration, procurementManager, licenseManager, feature);

    // A missing registry fails at construction instead of on the first GET.
    this.ruleTypeRegistry = Preconditions.checkNotNull(ruleTypeRegistry);
  }

  @Override
  public Object getPayloadInstance() {
    // No payload type, as the only handler is GET and reads no body.
    return null;
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Built from getResourceUri so the protected path and the served path stay the same.
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:procurementrepos]");
  }

  @Override
  public String getResourceUri() {
    return "/procurement/rules";
  }

  @GET
  @ResourceMethodSignature(output = ProcurementRuleTypeListResponseDTO.class)
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws ResourceException
  {
    // Unlike the manage resources, this handler has no try block, so any exception from the
    // registry or a rule type reaches the framework directly.
    final ProcurementRuleTypeListResponseDTO result = new ProcurementRuleTypeListResponseDTO();
    // Only the map's values are used; the keys play no part, and output order follows the map's
    // iteration order.
    final Map<String, RuleType> ruleTypes = ruleTypeRegistry.getSupportedRules();
    for (RuleType ruleType : ruleTypes.values()) {
      final ProcurementRuleTypeDTO dto = new ProcurementRuleTypeDTO();
      // The DTO id is the rule type's type string, not a separate identifier.
      dto.setId(ruleType.getType());
      dto.setName(ruleType.getName());
      dto.setDescription(ruleType.getDescription());
      // A rule type with no property descriptors produces a DTO with no properties.
      for (ProcurementRulePropertyDescriptor propertyDescriptor : ruleType.getPropertyDescriptors()) {
        final ProcurementRulePropertyDTO ruleProp = new ProcurementRulePropertyDTO();
        ruleProp.setId(propertyDescriptor.getId());
        ruleProp.setName(propertyDescriptor.getName());
        ruleProp.setType(propertyDescriptor.getName());
        ruleProp.setHelpText(propertyDescriptor.getHelpText());
        ruleProp.setRequired(propertyDescriptor.isRequired());
        ruleProp.setType(propertyDescriptor.getType().toString());
        dto.addProperty(ruleProp);
      }
      // An empty registry gives a response with no data entries.
      result.addData(dto);
    }
    return result;
  }

}
