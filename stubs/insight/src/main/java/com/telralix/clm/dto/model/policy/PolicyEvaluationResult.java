// Stand-in for the policy server client's data model: the policy alerts an evaluation raised.
package com.telralix.clm.dto.model.policy;

import java.util.ArrayList;
import java.util.List;

public class PolicyEvaluationResult
{
  private List<PolicyAlert> alerts = new ArrayList<>();

  public List<PolicyAlert> getAlerts() {
    return alerts;
  }

  public void setAlerts(final List<PolicyAlert> alerts) {
    this.alerts = alerts;
  }
}
