/*
 * Exposes the SAML configuration to the UI as JSON under internal/ui/saml and issues
 * authentication tickets. read and update load the stored SamlConfiguration through
 * SamlConfigurationManager and convert it with SamlConfigurationXO. When nothing is stored, both
 * start from newConfiguration(): read just returns its defaults, and update persists it through
 * create. authToken delegates to AuthTicketService.
 */
package com.telralix.nexus.saml.internal.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.rest.NotCacheable;
import org.sonatype.nexus.rest.Resource;
import org.springframework.stereotype.Component;

/**
 * REST resource for saml configuration.
 */
@Consumes({"application/json"})
@Produces({"application/json"})
@Path(SamlConfigurationResource.RESOURCE_PATH)
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class SamlConfigurationResource
    extends ComponentSupport
    implements Resource
{
  static final String RESOURCE_PATH = "internal/ui/saml";

  private final AuthTicketService authTicketService;

  private final SamlConfigurationManager samlConfigurationManager;

  @Inject
  public SamlConfigurationResource(final AuthTicketService authTicketService,
                                   final SamlConfigurationManager samlConfigurationManager) {
    this.authTicketService = authTicketService;
    // Only the manager is null-checked; authTicketService is stored as given.
    this.samlConfigurationManager = Preconditions.checkNotNull(samlConfigurationManager);
  }

  @GET
  @RequiresPermissions("nexus:*")
  public SamlConfigurationXO read() {
    SamlConfiguration samlConfiguration = samlConfigurationManager.loadConfiguration();
    // The fresh configuration is only shown, not saved, so reading never creates stored state.
    if (samlConfiguration == null) {
      samlConfiguration = samlConfigurationManager.newConfiguration();
    }
    return SamlConfigurationXO.fromSamlConfiguration(samlConfiguration);
  }

  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public void update(@NotNull @Valid final SamlConfigurationXO request) {
    SamlConfiguration samlConfiguration = samlConfigurationManager.loadConfiguration();

    // A missing configuration goes through create; otherwise toSamlConfiguration overwrites fields
    // of the loaded entity in place before it is passed to update.
    if (samlConfiguration == null) {
      SamlConfiguration newConfiguration =
          SamlConfigurationXO.toSamlConfiguration(request, samlConfigurationManager.newConfiguration());

      samlConfigurationManager.create(newConfiguration);
    }
    else {
      samlConfigurationManager.update(
          SamlConfigurationXO.toSamlConfiguration(request, samlConfiguration)
      );
    }
  }

  @GET
  @Path("authToken")
  @RequiresAuthentication
  @NotCacheable
  public String authToken() {
    // Unlike read and update, this endpoint requires authentication but no nexus:* permission.
    return authTicketService.createTicket();
  }
}
