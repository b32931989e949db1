/*
 * Shared base for the REST resources that expose settings templates. It reads the template id from
 * a request attribute, calls M2SettingsTemplateStore, and turns templates into DTOs that carry
 * their resource and download URIs. Store failures become ResourceException with an HTTP status:
 * licensing failures give 402, a missing template 404, read I/O errors 500 and write I/O errors
 * 400. The read helpers check the license before calling the store. The write helpers rely on the
 * store's validator and pass its InvalidConfigurationException to the parent's
 * handleConfigurationException.
 */
package com.telralix.nexus.rest.templates.settings.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.rest.templates.settings.M2SettingsTemplate;
import com.telralix.nexus.rest.templates.settings.M2SettingsTemplateStore;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateDto;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateListResponseDto;
import com.telralix.nexus.rest.templates.settings.api.dto.M2SettingsTemplateResponse;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

import org.restlet.data.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;

public abstract class AbstractM2SettingsTemplatePlexusResource
  extends AbstractNexusPlexusResource
{
  /**
   * Attribute name under which routing stores the {TEMPLATE_ID_KEY} path segment; it must match
   * the placeholder in the subclasses' resource URIs.
   */
  protected static final String TEMPLATE_ID_KEY = "TEMPLATE_ID_KEY";

  protected final ProductLicenseManager licenseManager;
  protected final Feature feature;
  private final M2SettingsTemplateStore templateStore;

  protected AbstractM2SettingsTemplatePlexusResource(final ProductLicenseManager licenseManager,
                                                     final M2SettingsTemplateStore templateStore,
                                                     @Named("M2SettingsTemplate") final Feature feature)
  {
    this.licenseManager = Preconditions.checkNotNull(licenseManager);
    this.templateStore = Preconditions.checkNotNull(templateStore);
    this.feature = Preconditions.checkNotNull(feature);
  }

  protected String getTemplateId(final Request request) {
    // Yields null when the attribute is absent, and the cast expects the attribute to be a String.
    return (String) request.getAttributes().get(TEMPLATE_ID_KEY);
  }

  @Override
  public void configureXStream(final XStream xstream) {
    super.configureXStream(xstream);
    // Applies this plugin's XStream setup on top of the parent's configuration.
    XStreamInitializer.initializeXStream(xstream);
  }

  protected List<M2SettingsTemplateListResponseDto> listTemplates(final Request request) throws ResourceException {
    try {
      // The store repeats this check inside getTemplates, so the second LicensingException catch
      // below covers that call as well.
      licenseManager.verifyLicenseAndFeature(feature);
    }
    catch (LicensingException e) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }

    List<M2SettingsTemplateListResponseDto> results = new ArrayList<>();

    try {
      List<M2SettingsTemplate> templates = templateStore.getTemplates();
      for (M2SettingsTemplate template : templates) {
        M2SettingsTemplateListResponseDto dto = new M2SettingsTemplateListResponseDto();
        dto.setId(template.getId());
        // The download URI is the resource URI with "/content" appended, which is the path served
        // by the content resource.
        dto.setDownloadURI(getContentURIString(request, template.getId()));
        dto.setResourceURI(getResourceURIString(request, template.getId()));
        dto.setReadonly(template.isReadonly());
        results.add(dto);
      }
      // Order follows the store, so the read-only default comes first.
      return results;
    }
    catch (IOException e) {
      getLogger().error("Error getting list of templates: " + e.getMessage(), e);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Error looking up the list of templates.");
    }
    catch (LicensingException e) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }
  }

  protected M2SettingsTemplateResponse getDtoInResponse(final String id, final Request request)
    throws ResourceException
  {
    try {
      licenseManager.verifyLicenseAndFeature(feature);
    }
    catch (LicensingException e) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }

    try {
      M2SettingsTemplate template = templateStore.getTemplate(id);

      // The store returns null both for an unknown id and for an entry that holds no template, and
      // both cases become 404.
      if (template == null) {
        // This ResourceException passes through unchanged, because the catch blocks below only
        // handle IOException and LicensingException.
        throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
      }

      M2SettingsTemplateResponse response = new M2SettingsTemplateResponse();
      response.setData(toDto(template, request));

      return response;
    }
    catch (IOException e) {
      getLogger().error("Error getting template: " + e.getMessage(), e);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Error looking up template.");
    }
    catch (LicensingException e) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }
  }

  protected String getTemplateContent(final String id) throws ResourceException {
    try {
      licenseManager.verifyLicenseAndFeature(feature);
    }
    catch (LicensingException e) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }

    try {
      M2SettingsTemplate template = templateStore.getTemplate(id);

      if (template == null) {
        throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
      }
      // The raw text is returned here, and placeholders are expanded only by the content resource.
      return template.getSettingsXmlText();
    }
    catch (IOException e) {
      getLogger().error("Error getting template content: " + e.getMessage(), e);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Error looking up template.");
    }
    catch (LicensingException e) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }
  }

  protected void removeTemplate(final String id) throws ResourceException {
    try {
      templateStore.removeTemplate(id);
    }
    catch (InvalidConfigurationException e) {
      handleConfigurationException(e);
    }
    catch (IOException e) {
      getLogger().error("Error removing settings template.", e);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Error looking up the template " + id + ".");
    }
  }

  protected void createTemplate(final M2SettingsTemplateDto dto) throws ResourceException {
    M2SettingsTemplate template = toTemplate(dto);

    try {
      templateStore.addTemplate(template);
    }
    catch (InvalidConfigurationException e) {
      handleConfigurationException(e);
    }
    catch (IOException e) {
      // An I/O failure while saving is reported as a 400 client error, unlike read failures, which
      // give 500.
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST,
          "Failed to save template: " + e.getMessage());
    }
  }

  protected void updateTemplate(final M2SettingsTemplateDto dto) throws ResourceException {
    try {
      M2SettingsTemplate template = toTemplate(dto);
      templateStore.updateTemplate(template);
    }
    catch (InvalidConfigurationException e) {
      handleConfigurationException(e);
    }
    catch (IOException e) {
      // Same mapping as createTemplate: validation errors go to handleConfigurationException and
      // I/O errors become 400.
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST,
          "Failed to save template: " + e.getMessage());
    }
  }

  private M2SettingsTemplate toTemplate(final M2SettingsTemplateDto dto) {
    M2SettingsTemplate template = new M2SettingsTemplate();
    template.setId(dto.getId());
    template.setSettingsXmlText(dto.getSettingsXmlText());
    // The read-only flag is copied from the client's DTO as sent.
    template.setReadonly(dto.isReadonly());
    return template;
  }

  private String getResourceURIString(final Request request, final String id) {
    // Built from the request's context root, so for id "corp" the path ends in
    // service/local/templates/settings/corp.
    return createReference(getContextRoot(request), "service/local/templates/settings/" + id).toString();
  }

  private String getContentURIString(final Request request, final String id) {
    return getResourceURIString(request, id) + "/content";
  }

  /**
   * Unlike the list DTOs, this one also carries the full settings text.
   */
  private M2SettingsTemplateDto toDto(final M2SettingsTemplate template, final Request request) {
    M2SettingsTemplateDto dto = new M2SettingsTemplateDto();
    dto.setId(template.getId());
    dto.setReadonly(template.isReadonly());
    dto.setSettingsXmlText(template.getSettingsXmlText());
    dto.setResourceURI(getResourceURIString(request, template.getId()));
    dto.setDownloadURI(getContentURIString(request, template.getId()));
    return dto;
  }
}
