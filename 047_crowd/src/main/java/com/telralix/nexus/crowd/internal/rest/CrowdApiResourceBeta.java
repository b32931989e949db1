/*
 * Exposes the shared Crowd endpoints under the beta path, with no behaviour of its own beyond that
 * path. It is registered only for the pro edition, hidden from the API documentation and marked
 * deprecated.
 */
package com.telralix.nexus.crowd.internal.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;
import com.telralix.nexus.crowd.internal.CrowdRealm;

import io.swagger.annotations.Api;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

/**
 * Beta V1 Crowd Resource
 */
@Api(hidden = true)
@Component
@ConditionalOnEdition(pro = true)
@Singleton
@Path(CrowdApiResourceBeta.RESOURCE_URI)
@Deprecated
public class CrowdApiResourceBeta
  extends CrowdApiResource
{
  static final String RESOURCE_URI = "/beta/atlassian-crowd";

  @Inject
  public CrowdApiResourceBeta(final Crowd crowd, final CrowdRealm crowdRealm) {
    super(crowd, crowdRealm);
  }
}
