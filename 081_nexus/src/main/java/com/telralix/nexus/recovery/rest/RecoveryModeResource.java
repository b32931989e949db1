/*
 * Exposes a JSON REST endpoint that switches recovery mode on with POST and off with DELETE. Each
 * call passes straight through to the injected RecoveryModeService, and the class keeps no state
 * beyond that service, so any toggling rules live in the service. Both operations require an
 * authenticated caller holding the nexus:* permission.
 */
package com.telralix.nexus.recovery.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.scheduling.RecoveryModeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link RecoveryModeService} {@link Resource}.
 *
 * @see com.telralix.nexus.recovery.rest.RecoveryModeResourceDoc
 */
@ConditionalOnEdition(pro = true, community = true)
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path(RecoveryModeResource.RESOURCE_URI)
@Component
public class RecoveryModeResource
    extends ComponentSupport
    implements Resource, RecoveryModeResourceDoc
{
  // The class-level Path annotation reads this constant, so POST and DELETE share this one URI.
  public static final String RESOURCE_URI = "/v1/recovery-mode";

  private final RecoveryModeService recoveryModeService;

  @Autowired
  public RecoveryModeResource(final RecoveryModeService recoveryModeService) {
    // Fails fast at construction if no service is supplied, rather than on the first request.
    this.recoveryModeService = checkNotNull(recoveryModeService);
  }

  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @POST
  public void enableRecoveryMode() {
    recoveryModeService.enableRecoveryMode();
  }

  @Override
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  @DELETE
  public void disableRecoveryMode() {
    recoveryModeService.disableRecoveryMode();
  }
}
