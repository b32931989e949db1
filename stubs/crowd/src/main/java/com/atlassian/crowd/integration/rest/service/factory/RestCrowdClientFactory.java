/*
 * Stand-in for the Crowd client library (no registry serves it): makes REST clients of the directory server.
 */
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.integration.rest.service.RestCrowdClient;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

public class RestCrowdClientFactory
{
  public CrowdClient newInstance(final ClientProperties clientProperties) {
    return new RestCrowdClient(clientProperties);
  }
}
