/*
 * Binds the shared user-token resource to the beta path as a deprecated, Swagger-hidden singleton
 * component, registered only for the pro and cloud editions. It fills in the request-less
 * interface methods by forwarding the injected servlet request to the parent overloads.
 */
package com.telralix.nexus.usertoken.plugin.api;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.audit.UserTokenAuditHelper;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.sonatype.nexus.common.event.EventManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Api(hidden = true)
@Path(UserTokensApiResourceBeta.RESOURCE_URI)
@Deprecated
public class UserTokensApiResourceBeta
    extends UserTokensApiResource
{
  public static final String RESOURCE_URI = "/beta/security/user-tokens";

  /**
   * JAX-RS injects the current request here, because the interface methods carry no request
   * parameter.
   */
  @Context
  private HttpServletRequest servletRequest;

  @Autowired
  public UserTokensApiResourceBeta(final UserTokenService userTokens,
                                   final EventManager eventManager,
                                   final UserTokenAuditHelper auditHelper)
  {
    super(userTokens, eventManager, auditHelper);
  }

  @Override
  public void resetAllUserTokens() {
    // Forwarding the request lets bulk-deletion audit entries include request details.
    super.resetAllUserTokens(servletRequest);
  }

  @Override
  public UserTokensApiModel setServiceStatus(final @NotNull @Valid UserTokensApiModel model) {
    return super.setServiceStatus(model, servletRequest);
  }
}
