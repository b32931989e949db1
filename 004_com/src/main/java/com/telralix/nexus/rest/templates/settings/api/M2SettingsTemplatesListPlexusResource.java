/*
 * Serves the settings-template collection over REST. GET wraps whatever the parent's listTemplates
 * gives back in a list response. POST builds a template from the request body and answers with the
 * stored DTO. The framework calls getPayloadInstance to learn what type to unmarshal POST bodies
 * into, and getResourceProtection to guard the same URI that getResourceUri returns. The parent
 * class holds the license manager, template store and feature given to the constructor, and
 * supplies the list, create and lookup helpers that these handlers call.
 */
package com.telralix.nexus.rest.templates.settings.api;

import com.telralix.nexus.rest.templates.settings.M2SettingsTemplateStore;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateListResponse;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateRequest;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateResponse;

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
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Handles the list of M2 Settings templates
 */
@Path("/templates/settings")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Named("settingsList")
@Singleton
public class M2SettingsTemplatesListPlexusResource
    extends AbstractM2SettingsTemplatePlexusResource
    implements PlexusResource
{

  // The feature is injected by the name under which M2SettingsTemplateFeature registers itself.
  @Inject
  public M2SettingsTemplatesListPlexusResource(final ProductLicenseManager productLicenseManager,
                                               final M2SettingsTemplateStore templateStore,
                                               @Named("M2SettingsTemplate") final Feature feature)
  {
    super(productLicenseManager, templateStore, feature);
    // Marks the resource as modifiable, which the REST framework checks before it dispatches write
    // requests such as POST.
    setModifiable(true);
  }

  @Override
  public Object getPayloadInstance() {
    // Gives an empty request object for the framework to fill from the POST body, which is why
    // post can cast its payload to this type.
    return new M2SettingsTemplateRequest();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Requires HTTP basic authentication first and then the nexus:settingstemplates permission for
    // every method on this URI.
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:settingstemplates]");
  }

  @Override
  public String getResourceUri() {
    // Must match the @Path value and the URI guarded in getResourceProtection.
    return "/templates/settings";
  }

  /**
   * Returns all m2 Settings templates available.
   */
  @GET
  @ResourceMethodSignature(
      output = M2SettingsTemplateListResponse.class
  )
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws ResourceException
  {
    M2SettingsTemplateListResponse result = new M2SettingsTemplateListResponse();
    result.setData(listTemplates(request));
    return result;
  }

  /**
   * Create a M2 Settings template.
   */
  @POST
  @ResourceMethodSignature(
      input = M2SettingsTemplateRequest.class,
      output = M2SettingsTemplateResponse.class
  )
  public Object post(final Context context, final Request request, final Response response, Object payload)
      throws ResourceException
  {
    // The cast holds because getPayloadInstance declared this type for incoming bodies.
    M2SettingsTemplateRequest templateRequest = (M2SettingsTemplateRequest) payload;

    // A body without a data element is rejected with 400 before anything reaches the store.
    if (templateRequest.getData() == null) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No data in request.");
    }

    // The parent's helper does the creation.
    createTemplate(templateRequest.getData());

    // The response is read back by the id that the request carried, rather than echoing the
    // request.
    return getDtoInResponse(templateRequest.getData().getId(), request);
  }

}
