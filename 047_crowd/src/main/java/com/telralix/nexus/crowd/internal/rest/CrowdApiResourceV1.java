/*
 * Exposes the shared Crowd settings, verify-connection and clear-cache endpoints under the
 * versioned security path. It is registered only for the pro edition and adds nothing else to
 * CrowdApiResource.
 */
package com.telralix.nexus.crowd.internal.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;
import com.telralix.nexus.crowd.internal.CrowdRealm;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

/**
 * V1 Crowd Resource
 */
@Component
@ConditionalOnEdition(pro = true)
@Singleton
@Path(CrowdApiResourceV1.RESOURCE_URI)
public class CrowdApiResourceV1
  extends CrowdApiResource
{
  static final String RESOURCE_URI = "/v1/security/atlassian-crowd";

  @Inject
  public CrowdApiResourceV1(
    final Crowd crowd,
    final CrowdRealm crowdRealm)
  {
    super(crowd, crowdRealm);
  }
}
