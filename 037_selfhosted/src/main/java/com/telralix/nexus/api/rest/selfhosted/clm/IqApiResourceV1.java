/*
 * Serves the IQ server connection endpoints of the parent resource under the versioned path
 * /v1/iq. It passes the injected connector unchanged to the parent, and one shared instance
 * handles every request.
 */
package com.telralix.nexus.api.rest.selfhosted.clm;

import com.telralix.nexus.clm.ClmConnector;

import javax.ws.rs.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The IQ server connection under the public REST API.
 */
@Component
@Scope("singleton")
@Path(IqApiResourceV1.RESOURCE_URI)
public class IqApiResourceV1
    extends IqApiResource
{
  static final String RESOURCE_URI = "/v1/iq";

  @Autowired
  public IqApiResourceV1(final ClmConnector clmConnector) {
    super(clmConnector);
  }
}
