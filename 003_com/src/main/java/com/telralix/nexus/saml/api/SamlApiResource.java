/*
 * Exposes REST endpoints under /v1/security/saml, in the pro edition only, for the single stored
 * SAML configuration and for service-provider artifacts. The GET, PUT and DELETE configuration
 * calls go through SamlConfigurationManager, converting with SamlConfigurationXO, and require the
 * nexus:* permission. The metadata and PEM endpoints ask SamlDeploymentManager and require only
 * authentication. They map an empty result to 404. The Swagger descriptions come from the
 * implemented SamlApiResourceDoc interface.
 */
package com.telralix.nexus.saml.api;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.api.model.SamlConfigurationXO;
import com.telralix.nexus.saml.internal.SamlDeploymentManager;
import com.telralix.nexus.saml.internal.SamlDeploymentManager.SamlCertificateType;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.NO_CONTENT;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@Path(SamlApiResource.RESOURCE_URI)
@Produces({ APPLICATION_JSON })
@Consumes({ APPLICATION_JSON })
public class SamlApiResource
    extends ComponentSupport
    implements Resource, SamlApiResourceDoc
{

  public static final String RESOURCE_URI = "/v1/security/saml";

  public static final String METADATA = "metadata";

  private static final String PEM = "pem";

  private static final String NOT_FOUND_MESSAGE = "SAML configuration was not found";

  public static final String APPLICATION_X_PEM_FILE = "application/x-pem-file";

  private final SamlConfigurationManager configurationManager;

  private final SamlDeploymentManager samlDeploymentManager;

  @Inject
  public SamlApiResource(final SamlConfigurationManager configurationManager,
      final SamlDeploymentManager samlDeploymentManager)
  {
    this.configurationManager = checkNotNull(configurationManager);
    this.samlDeploymentManager = checkNotNull(samlDeploymentManager);
  }

  @Override
  @GET
  @RequiresPermissions("nexus:*")
  public SamlConfigurationXO getSamlConfiguration() {
    // Never returns null: a missing configuration becomes a 404 inside loadConfiguration.
    return SamlConfigurationXO.toSamlConfigurationXO(loadConfiguration());
  }

  @Override
  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public Response putSamlConfiguration(@NotNull @Valid SamlConfigurationXO configurationXO) {
    // On the first PUT no configuration is stored, so the body is copied onto a fresh entity from
    // newConfiguration and the response is 201. On a later PUT the body is copied onto the loaded
    // entity and the response is 204.
    try {
      SamlConfiguration configuration = configurationManager.loadConfiguration();
      if (Objects.isNull(configuration)) {
        configurationManager
            .create(SamlConfigurationXO.toSamlConfiguration(configurationXO, configurationManager.newConfiguration()));
        return Response.status(CREATED).build();
      }
      else {
        configurationManager.update(SamlConfigurationXO.toSamlConfiguration(configurationXO, configuration));
        return Response.status(NO_CONTENT).build();
      }
    }
    catch (Exception e) {
      // Any failure in loading, conversion, create or update becomes a 400 whose body is the
      // exception message wrapped in double quotes, so it reads as a JSON string. For example, the
      // message Invalid URL gives "Invalid URL", and a null message gives "null".
      log.debug("Unable to create or update SAML configuration", e);
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "\"" + e.getMessage() + "\"",
          APPLICATION_JSON);
    }
  }

  @Override
  @DELETE
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public Response deleteSamlConfiguration() {
    // Returns 204 as soon as delete() returns, without first checking whether a configuration
    // existed.
    configurationManager.delete();
    return Response.status(NO_CONTENT).build();
  }

  // Used only by GET. PUT loads the configuration directly because an absent configuration is a
  // valid case there.
  private SamlConfiguration loadConfiguration() {
    SamlConfiguration configuration = configurationManager.loadConfiguration();
    if (Objects.isNull(configuration)) {
      throw new WebApplicationMessageException(Response.Status.NOT_FOUND, "\"" + NOT_FOUND_MESSAGE + "\"",
          APPLICATION_JSON);
    }
    return configuration;
  }

  @Override
  @GET
  @Path(METADATA)
  @Produces({ APPLICATION_XML })
  @RequiresAuthentication
  public Response getMetadata(@Context HttpServletRequest request) {
    // A present Optional becomes 200 with the XML as the entity. An empty one becomes 404 with no
    // body. The servlet request is passed through unchanged.
    return samlDeploymentManager.getMetadata(request)
        .map(xml -> Response.status(Response.Status.OK).entity(xml))
        .orElseGet(() -> Response.status(Response.Status.NOT_FOUND))
        .build();
  }

  @Override
  @GET
  @Path(PEM)
  @Produces({ APPLICATION_X_PEM_FILE })
  @RequiresAuthentication
  public Response getPublicCertificateInPemFormat(
      @QueryParam("type") final SamlCertificateType type) throws IOException
  {
    // With no @DefaultValue, an omitted type query parameter arrives as null and is passed to the
    // deployment manager as is.
    return samlDeploymentManager.getPublicCertificateInPemFormat(type)
        .map(pemFile -> Response.status(Response.Status.OK).entity(pemFile))
        .orElseGet(() -> Response.status(Response.Status.NOT_FOUND))
        .build();
  }

}
