/*
 * Handles DELETE on a single procured repository: the repository id is taken from the request
 * path, resolved through the repository registry and handed to the procurement manager to stop
 * managing it. Only deletion is enabled, behind basic authentication and the
 * nexus:procurementrepos permission.
 */
package com.telralix.nexus.procurement.api;

import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.api.dto.ProcurementStartRequestDTO;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * The braces bind the last path segment to REPOSITORY_ID_KEY, the same template getResourceUri
 * returns.
 */
@Path("/procurement/manage/{" + ProcurementPlexusResourceConst.REPOSITORY_ID_KEY + "}")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Named("ProcurementManagePlexusResource")
@Singleton
public class ProcurementManagePlexusResource
    extends AbstractProcurementPlexusResource
{

  @Inject
  public ProcurementManagePlexusResource(ProcurementConfiguration configuration,
                                         ProcurementManager procurementManager,
                                         ProductLicenseManager licenseManager,
                                         @Named("Procurement") Feature feature)
  {
    super(configuration, procurementManager, licenseManager, feature);

    // Not readable, so GET on this path is refused; modifiable enables the DELETE handler.
    this.setReadable(false);

    this.setModifiable(true);
  }

  @Override
  public Object getPayloadInstance() {
    return new ProcurementStartRequestDTO();
  }

  @Override
  public String getResourceUri() {
    return "/procurement/manage/{" + ProcurementPlexusResourceConst.REPOSITORY_ID_KEY + "}";
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // The wildcard pattern applies the same permission to every repository id under the manage
    // path.
    return new PathProtectionDescriptor("/procurement/manage/*",
        "authcBasic,perms[nexus:procurementrepos]");
  }

  @DELETE
  @ResourceMethodSignature(pathParams = {@PathParam(ProcurementPlexusResourceConst.REPOSITORY_ID_KEY)})
  public void delete(Context ctx, Request request, Response response)
      throws ResourceException
  {
    try {
      // get the id of the target repo
      final Repository repository = getRepositoryRegistry().getRepository(getRepositoryId(request));
      // Lookup by the path id and stopping both sit inside the try, so either failure goes to
      // handleException.
      getProcurementManager().stopManagingRepository(repository);
    }
    catch (Exception e) {
      // Nothing is written to the response on success; the handler is void.
      handleException(request, e);
    }
  }
}
