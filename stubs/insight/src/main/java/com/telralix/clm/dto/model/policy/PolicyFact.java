// Stand-in for the policy server client's data model: what triggered a policy alert: the policy and its threat level.
package com.telralix.clm.dto.model.policy;

public class PolicyFact
{
  private String policyName;

  private int threatLevel;

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(final String policyName) {
    this.policyName = policyName;
  }

  public int getThreatLevel() {
    return threatLevel;
  }

  public void setThreatLevel(final int threatLevel) {
    this.threatLevel = threatLevel;
  }
}
