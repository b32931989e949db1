// Stand-in for the outside scanner library: evaluates a container image ("sonatypeFirewallContainer:<registry>/<image>:<tag>") against the policy server given by -s, as user -a (or by client certificate), and writes the result (policy action, scan id, application id) as JSON to the file given by -r; a failing policy action ends with exit code 2.
package com.telralix.insight.scan.cli;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.telralix.insight.brain.client.JsonUtils;
import com.telralix.insight.brain.client.PolicyAction;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.brain.client.ResultData;

public class DefaultPolicyEvaluator
{
  private static final String CONTAINER_PREFIX = "sonatypeFirewallContainer:";

  private final Scanner scanner;

  private final RestClientFactory restClientFactory;

  public DefaultPolicyEvaluator(final Scanner scanner, final RestClientFactory restClientFactory) {
    this.scanner = scanner;
    this.restClientFactory = restClientFactory;
  }

  public void run(final Parameters parameters) throws ExitException, IOException {
    String server = parameters.get("s");
    String target = parameters.getTargets().isEmpty() ? null : parameters.getTargets().get(0);
    if (server == null || target == null || !target.startsWith(CONTAINER_PREFIX)) {
      throw new ExitException(1, "A server (-s) and a container target are needed");
    }
    Map<String, Object> request = new HashMap<>();
    request.put("image", target.substring(CONTAINER_PREFIX.length()));
    request.put("stage", parameters.get("t"));
    request.put("repositoryManagerId", parameters.get("rmi"));
    request.put("repositoryManagerBaseUrl", parameters.get("rmbu"));
    request.put("repositoryId", parameters.get("rpi"));
    request.put("registryUser", parameters.getProperties().get("NEXUS_CONTAINER_IMAGE_REGISTRY_USER"));
    ResultData result = restClientFactory.create(server, parameters.isPkiAuthentication() ? null : parameters.get("a"))
        .post("/rest/scan/containerImages", request, ResultData.class);
    if (parameters.get("r") != null) {
      JsonUtils.write(new File(parameters.get("r")), result);
    }
    if (result != null && PolicyAction.FAIL.toString().equals(result.policyAction)) {
      throw new ExitException(2, "Policy action " + result.policyAction);
    }
  }
}
