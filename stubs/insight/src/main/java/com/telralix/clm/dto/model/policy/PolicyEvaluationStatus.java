// Stand-in for the policy server client's data model: the state of a policy evaluation that is polled.
package com.telralix.clm.dto.model.policy;

public enum PolicyEvaluationStatus
{
  PENDING,
  COMPLETED,
  FAILED
}
