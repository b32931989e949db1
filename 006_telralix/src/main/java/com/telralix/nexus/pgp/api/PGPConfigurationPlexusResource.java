/*
 * Exposes the stored PGP key server URL list over REST at /pgp/configuration. GET and PUT both
 * answer with a DTO rebuilt from the injected PGPConfiguration by getCurrentPGPConfigDTO, so a PUT
 * reply shows what the configuration holds after the update rather than echoing the request.
 * Access requires HTTP basic authentication plus the nexus:pgpconfig permission.
 */
package com.telralix.nexus.pgp.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.pgp.api.dto.PGPConfigurationDTO;
import com.telralix.nexus.pgp.api.dto.PGPConfigurationDataDTO;
import com.telralix.nexus.pgp.persist.PGPConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

@Singleton
@Named("PGPConfigurationPlexusResource")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Path("/pgp/configuration")
public class PGPConfigurationPlexusResource
    extends AbstractNexusPlexusResource
{
  // Injected store that every read and write goes through; the resource keeps no copy of the URLs
  // itself.
  private final PGPConfiguration pgpConfiguration;

  @Inject
  public PGPConfigurationPlexusResource(final PGPConfiguration pgpConfiguration) {
    this.pgpConfiguration = Preconditions.checkNotNull(pgpConfiguration);
    // Lets Restlet accept PUT on this resource; without it the resource is read-only.
    setModifiable(true);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object getPayloadInstance() {
    // A fresh empty DTO on each call is handed to the framework as the type for incoming payloads.
    return new PGPConfigurationDTO();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:pgpconfig]");
  }

  @Override
  public String getResourceUri() {
    return "/pgp/configuration";
  }

  @GET
  @ResourceMethodSignature(
      output = PGPConfigurationDTO.class
  )
  public Object get(final Context context, final Request request, final Response response,
                    final Variant variant) throws ResourceException {
    return getCurrentPGPConfigDTO();
  }

  /**
   * Updates the configuration and returns the current configuration.
   */
  @PUT
  @ResourceMethodSignature(
      input = PGPConfigurationDTO.class,
      output = PGPConfigurationDTO.class
  )
  @SuppressWarnings("unchecked")
  public Object put(final Context context, final Request request, final Response response, final Object payload)
      throws ResourceException
  {
    PGPConfigurationDTO dto = (PGPConfigurationDTO) payload;
    // A body without a data element is rejected with 400 before anything is written.
    if (dto.getData() == null) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Message has no content.");
    }
    try {
      // Passes a new ArrayList copy, so the configuration does not hold on to the DTO's own list;
      // the setter may reject the URLs with InvalidConfigurationException.
      this.pgpConfiguration.setKeyServerUrls(new ArrayList<String>(dto.getData().getServerUrls()));
    }
    catch (InvalidConfigurationException e) {
      // The reply below is reached only if handleConfigurationException returns instead of
      // throwing.
      handleConfigurationException(e);
    }
    return getCurrentPGPConfigDTO();
  }

  private PGPConfigurationDTO getCurrentPGPConfigDTO() {
    PGPConfigurationDTO dto = new PGPConfigurationDTO();
    PGPConfigurationDataDTO data = new PGPConfigurationDataDTO();
    dto.setData(data);

    // For a stored list [a, b] the reply carries a then b, added one at a time through
    // addServerUrls.
    List<String> keyServerUrls = pgpConfiguration.getKeyServerUrls();
    for (String serverUrl : keyServerUrls) {
      data.addServerUrls(serverUrl);
    }

    return dto;
  }

}
