/*
 * Stand-in for the policy server client's data model: the evaluation of one component sent (by its index in the request): quarantined or not, and the policy alerts.
 */
package com.telralix.clm.dto.model.component;

import java.util.List;

import com.telralix.clm.dto.model.policy.PolicyAlert;

public class RepositoryComponentEvaluationData
{
  public int requestIndex;

  public boolean quarantine;

  public List<PolicyAlert> policyAlerts;

  public RepositoryComponentEvaluationData() {
  }

  public RepositoryComponentEvaluationData(final boolean quarantine) {
    this.quarantine = quarantine;
  }
}
