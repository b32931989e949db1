/*
 * Serves the collection endpoint for procured repositories: GET lists every repository the
 * procurement manager manages as id, target class and target id, and POST starts managing a
 * repository named in the request body. Both verbs require basic authentication and the
 * nexus:procurementrepos permission, and both route failures through handleException.
 */
package com.telralix.nexus.procurement.api;

import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.api.dto.ProcurementRepositoryDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementRepositoryListResponseDTO;
import com.telralix.nexus.procurement.api.dto.ProcurementStartRequestDTO;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

@Path("/procurement/manage")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Named("ProcurementManageListPlexusResource")
@Singleton
public class ProcurementManageListPlexusResource
    extends AbstractProcurementPlexusResource
{

  @Inject
  public ProcurementManageListPlexusResource(ProcurementConfiguration configuration,
                                             ProcurementManager procurementManager,
                                             ProductLicenseManager licenseManager,
                                             @Named("Procurement") Feature feature)
  {
    super(configuration, procurementManager, licenseManager, feature);

    // Both flags are needed: readable for GET, modifiable for POST.
    this.setReadable(true);

    this.setModifiable(true);
  }

  @Override
  public Object getPayloadInstance() {
    // The POST body is read into this type, which is why post can cast its payload directly.
    return new ProcurementStartRequestDTO();
  }

  @Override
  public String getResourceUri() {
    return "/procurement/manage";
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // The pattern matches only the exact collection path; single-repository paths are protected by
    // their own resource.
    return new PathProtectionDescriptor("/procurement/manage",
        "authcBasic,perms[nexus:procurementrepos]");
  }

  @GET
  @ResourceMethodSignature(output = ProcurementRepositoryListResponseDTO.class)
  public Object get(Context ctx, Request request, Response response, Variant variant)
      throws ResourceException
  {
    try {
      final List<CProcuredRepository> reposes = getProcurementManager().listManagedRepositories();
      final ProcurementRepositoryListResponseDTO restResponse = new ProcurementRepositoryListResponseDTO();
      // Each managed repository becomes one DTO; an empty list adds nothing to the response data.
      for (CProcuredRepository repo : reposes) {
        final ProcurementRepositoryDTO dto = new ProcurementRepositoryDTO();
        dto.setRepositoryId(repo.getRepositoryId());
        dto.setTargetClassId(repo.getTargetClassId());
        dto.setTargetId(repo.getTargetId());
        restResponse.getData().add(dto);
      }
      return restResponse;
    }
    catch (Exception e) {
      handleException(request, e);
    }
    // Reached only when handleException returns without throwing; the caller then gets no body.
    return null;
  }

  @POST
  @ResourceMethodSignature(input = ProcurementStartRequestDTO.class)
  public Object post(Context ctx, Request request, Response response, Object payload)
      throws ResourceException
  {
    try {
      final ProcurementStartRequestDTO message = (ProcurementStartRequestDTO)payload;

      // get the id of the target repo
      final Repository repository = getRepositoryRegistry().getRepository(message.getData().getRepositoryId());
      // The repository is looked up by the id in the body; its target class and target id are
      // passed through unchanged for the manager to apply.
      getProcurementManager().startManagingRepository(
          // the repository
          repository,
          // the remote class name
          message.getData().getTargetClassId(),
          // the remote target
          message.getData().getTargetId());
    }
    catch (Exception e) {
      // Lookup and start failures alike are handed to handleException; the method returns null
      // whether or not the start succeeded.
      handleException(request, e);
    }
    // atm, we don't generate response in any case
    return null;
  }
}
