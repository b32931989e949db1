/*
 * Exposes the user token REST operations inherited from ResetUserTokenApiResource under the
 * /v1/security/users path, as a Spring singleton bean gated by an edition condition flagged for
 * pro and cloud.
 */
package com.telralix.nexus.usertoken.plugin.rest.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import jakarta.inject.Inject;

import java.util.List;

import javax.ws.rs.Path;

import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSelector;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.user.UserManager;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Path(ResetUserTokenApiResourceV1.RESOURCE_URI)
public class ResetUserTokenApiResourceV1
    extends ResetUserTokenApiResource
{
  public static final String RESOURCE_URI = "/v1/security/users";

  @Inject
  public ResetUserTokenApiResourceV1(
      UserTokenService userTokenService,
      SecuritySystem securitySystem,
      RealmManager realmManager,
      List<UserManager> userManagers,
      NexusEditionSelector editionSelector)
  {
    // All five dependencies are handed to the superclass unchanged, and no state of its own is
    // added here.
    super(userTokenService, securitySystem, realmManager, userManagers, editionSelector);
  }
}
