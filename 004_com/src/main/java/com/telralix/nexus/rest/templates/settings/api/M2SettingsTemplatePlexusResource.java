/*
 * Handles GET, PUT and DELETE on /templates/settings/{id} in XML or JSON through the base class
 * helpers that call the template store. setModifiable(true) turns on the non-GET methods. PUT
 * saves the template from the request body and then answers with the template read back by the
 * path id.
 */
package com.telralix.nexus.rest.templates.settings.api;

import com.telralix.nexus.rest.templates.settings.M2SettingsTemplateStore;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateRequest;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateResponse;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Path("/templates/settings/{TEMPLATE_ID_KEY}") @Produces({"application/xml", "application/json"}) @Consumes({"application/xml", "application/json"}) @Named("settings") @Singleton
public class M2SettingsTemplatePlexusResource extends AbstractM2SettingsTemplatePlexusResource implements PlexusResource {
  @Inject
  public M2SettingsTemplatePlexusResource(final ProductLicenseManager licenseManager, final M2SettingsTemplateStore templateStore, @Named("M2SettingsTemplate") final Feature feature) {
    super(licenseManager, templateStore, feature);
    this.setModifiable(true);
  }

  public Object getPayloadInstance() {
    // Restlet parses a PUT body into this type, and put casts the payload back to it.
    return new M2SettingsTemplateRequest();
  }

  public PathProtectionDescriptor getResourceProtection() {
    // The pattern matches a single segment after /templates/settings, so the /content path gets
    // its own rule from the content resource.
    return new PathProtectionDescriptor("/templates/settings/*", "authcBasic,perms[nexus:settingstemplates]");
  }

  public String getResourceUri() {
    return "/templates/settings/{TEMPLATE_ID_KEY}";
  }

  @GET
  @ResourceMethodSignature(
      pathParams = {@PathParam("TEMPLATE_ID_KEY")},
      output = M2SettingsTemplateResponse.class
  )
  public Object get(Context context, Request request, Response response, Variant variant) throws ResourceException {
    return this.getDtoInResponse(this.getTemplateId(request), request);
  }

  @PUT
  @ResourceMethodSignature(
      pathParams = {@PathParam("TEMPLATE_ID_KEY")},
      input = M2SettingsTemplateRequest.class,
      output = M2SettingsTemplateResponse.class
  )
  public Object put(Context context, Request request, Response response, Object payload) throws ResourceException {
    M2SettingsTemplateRequest dto = (M2SettingsTemplateRequest)payload;
    // A body without a data element is refused with 400 before the store is called.
    if (dto.getData() == null) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No data in request.");
    } else {
      // The saved id comes from the payload, while the response is read back using the id in the
      // URL, so a mismatch returns the template named in the path.
      this.updateTemplate(dto.getData());
      return this.getDtoInResponse(this.getTemplateId(request), request);
    }
  }

  @DELETE
  @ResourceMethodSignature(
      pathParams = {@PathParam("TEMPLATE_ID_KEY")}
  )
  public void delete(Context context, Request request, Response response) throws ResourceException {
    // DELETE sends no body, and refusals from the store's removal validator go through
    // handleConfigurationException.
    this.removeTemplate(this.getTemplateId(request));
  }
}
