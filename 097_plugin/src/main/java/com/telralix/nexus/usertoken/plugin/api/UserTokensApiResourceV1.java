/*
 * Binds the shared user-token resource to the v1 path as a singleton component for the pro and
 * cloud editions. Unlike the beta binding, it is neither hidden from Swagger nor deprecated. The
 * request-less interface methods forward the injected servlet request to the parent overloads.
 */
package com.telralix.nexus.usertoken.plugin.api;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.audit.UserTokenAuditHelper;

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
@Path(UserTokensApiResourceV1.RESOURCE_URI)
public class UserTokensApiResourceV1
    extends UserTokensApiResource
{
  public static final String RESOURCE_URI = "/v1/security/user-tokens";

  /**
   * Injected by JAX-RS so the request-less interface methods can still pass a request to auditing.
   */
  @Context
  private HttpServletRequest servletRequest;

  @Autowired
  public UserTokensApiResourceV1(final UserTokenService userTokens,
                                 final EventManager eventManager,
                                 final UserTokenAuditHelper auditHelper)
  {
    super(userTokens, eventManager, auditHelper);
  }

  @Override
  public void resetAllUserTokens() {
    super.resetAllUserTokens(servletRequest);
  }

  @Override
  public UserTokensApiModel setServiceStatus(final @NotNull @Valid UserTokensApiModel model) {
    // Delegates to the overload that applies settings, posts the change event and returns the
    // read-back values.
    return super.setServiceStatus(model, servletRequest);
  }
}
