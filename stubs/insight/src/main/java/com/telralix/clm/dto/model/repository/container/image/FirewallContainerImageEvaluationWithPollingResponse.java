// Stand-in for the policy server client's data model: the evaluation of a container image (its ids on the server and the polled result).
package com.telralix.clm.dto.model.repository.container.image;

import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;

public class FirewallContainerImageEvaluationWithPollingResponse
{
  private String containerImageId;

  private String containerImagePublicId;

  private PolicyEvaluationPollingResult pollingResult;

  public String getContainerImageId() {
    return containerImageId;
  }

  public void setContainerImageId(final String containerImageId) {
    this.containerImageId = containerImageId;
  }

  public String getContainerImagePublicId() {
    return containerImagePublicId;
  }

  public void setContainerImagePublicId(final String containerImagePublicId) {
    this.containerImagePublicId = containerImagePublicId;
  }

  public PolicyEvaluationPollingResult getPollingResult() {
    return pollingResult;
  }

  public void setPollingResult(final PolicyEvaluationPollingResult pollingResult) {
    this.pollingResult = pollingResult;
  }
}
