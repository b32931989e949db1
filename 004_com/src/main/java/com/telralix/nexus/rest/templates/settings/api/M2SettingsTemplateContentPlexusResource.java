/*
 * Serves GET on a template's /content path. The raw settings.xml text comes from
 * getTemplateContent in the base class, which also handles the license check, 404 and I/O status
 * mapping. Placeholders are then expanded with a RegexBasedInterpolator set up by each injected
 * TemplateInterpolatorCustomizer. The result is returned as a downloadable UTF-8 text/xml file
 * named settings.xml.
 */
package com.telralix.nexus.rest.templates.settings.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.rest.templates.settings.M2SettingsTemplateStore;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.interpolation.InterpolationException;
import org.codehaus.plexus.interpolation.Interpolator;
import org.codehaus.plexus.interpolation.RegexBasedInterpolator;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Path("/templates/settings/{TEMPLATE_ID_KEY}/content") @Produces({"application/xml"}) @Named("settingsContent") @Singleton
public class M2SettingsTemplateContentPlexusResource extends AbstractM2SettingsTemplatePlexusResource implements PlexusResource {
  private final List<TemplateInterpolatorCustomizer> customizers;

  @Inject
  public M2SettingsTemplateContentPlexusResource(final List<TemplateInterpolatorCustomizer> customizers, final ProductLicenseManager licenseManager, final M2SettingsTemplateStore templateStore, @Named("M2SettingsTemplate") final Feature feature) {
    super(licenseManager, templateStore, feature);
    this.customizers = (List)Preconditions.checkNotNull(customizers);
  }

  public Object getPayloadInstance() {
    // This resource only answers GET, so it declares no request body type.
    return null;
  }

  public PathProtectionDescriptor getResourceProtection() {
    // The pattern matches two segments after /templates/settings, which covers /{id}/content, and
    // requires basic authentication and the nexus:settingstemplates permission.
    return new PathProtectionDescriptor("/templates/settings/*/*", "authcBasic,perms[nexus:settingstemplates]");
  }

  public String getResourceUri() {
    return "/templates/settings/{TEMPLATE_ID_KEY}/content";
  }

  @GET
  @ResourceMethodSignature(
      pathParams = {@PathParam("TEMPLATE_ID_KEY")},
      output = String.class
  )
  public Object get(Context context, Request request, Response response, Variant variant) throws ResourceException {
    String templateContent = this.getTemplateContent(this.getTemplateId(request));
    // Interpolation runs only after the license check and lookup have succeeded, so errors from
    // those steps come back before any customizer runs.
    String interpolatedContent = this.interpolateString(templateContent);
    StringRepresentation rep = new StringRepresentation(interpolatedContent, MediaType.TEXT_XML, null, CharacterSet.UTF_8);
    rep.setDownloadable(true);
    rep.setDownloadName("settings.xml");
    return rep;
  }

  protected String interpolateString(final String templateText)
      throws ResourceException
  {
    // A new interpolator is built on each call, so values added by customizers never carry over
    // between requests.
    RegexBasedInterpolator interpolator = new RegexBasedInterpolator();
    boolean debug = getLogger().isDebugEnabled();
    for (TemplateInterpolatorCustomizer customizer : customizers) {
      try {
        if (debug) {
          getLogger().debug("Applying customizer: " + customizer);
        }
        customizer.customize((Interpolator) interpolator);
      }
      catch (Exception e) {
        getLogger().warn("Template customization failed; ignoring", e);
      }
    }

    try {
      return ((Interpolator) interpolator).interpolate(templateText);
    }
    catch (InterpolationException e) {
      getLogger().error("Failed to Interpolate M2 Settings Template", e);
      // A failure during expansion becomes a 500 response, and the details stay in the log.
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Unable to lookup template.");
    }
  }
}
