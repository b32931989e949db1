/*
 * Turns a policy evaluation into staging rule properties and a verdict: checkStatus finds a PASS,
 * WARN or FAIL level, and mapPolicyDetails stores it with the component counts and reports success
 * unless it is FAIL.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.clm.dto.model.policy.Action;
import com.telralix.clm.dto.model.policy.PolicyAlert;
import com.telralix.clm.dto.model.policy.PolicyEvaluation;
import com.telralix.nexus.staging.rule.RuleResult;

import org.jetbrains.annotations.NotNull;

import static com.telralix.nexus.clm.staging.PolicyPropertyConstants.APP_SCAN_STATUS;
import static com.telralix.nexus.clm.staging.PolicyPropertyConstants.APP_SCAN_THREAT_LEVEL_COUNT_CRITICAL;
import static com.telralix.nexus.clm.staging.PolicyPropertyConstants.APP_SCAN_THREAT_LEVEL_COUNT_MODERATE;
import static com.telralix.nexus.clm.staging.PolicyPropertyConstants.APP_SCAN_THREAT_LEVEL_COUNT_SEVERE;
import static com.telralix.nexus.clm.staging.PolicyPropertyConstants.APP_SCAN_VIOLATION_COUNT;

public class PolicyAlertUtil
{
  /**
   * Returns true for both PASS and WARN, so warnings are recorded without failing the rule.
   */
  public static boolean mapPolicyDetails(@NotNull final RuleResult ruleResult, 
      @NotNull final PolicyEvaluation policyEvaluation) {
    ThreatLevelStatus status = checkStatus(policyEvaluation);
    ruleResult.addProperty(APP_SCAN_STATUS, status);
    // The violation count is the sum of the three threat-level counts, e.g. 2 critical, 1 severe
    // and 3 moderate give 6.
    ruleResult.addProperty(APP_SCAN_VIOLATION_COUNT, 
        policyEvaluation.getCriticalComponentCount() + policyEvaluation.getSevereComponentCount() + policyEvaluation.getModerateComponentCount());
    ruleResult.addProperty(APP_SCAN_THREAT_LEVEL_COUNT_CRITICAL, policyEvaluation.getCriticalComponentCount());
    ruleResult.addProperty(APP_SCAN_THREAT_LEVEL_COUNT_SEVERE, policyEvaluation.getSevereComponentCount());
    ruleResult.addProperty(APP_SCAN_THREAT_LEVEL_COUNT_MODERATE, policyEvaluation.getModerateComponentCount());
    return status != ThreatLevelStatus.FAIL;
  }

  // A "fail" action anywhere wins over any "warn" action.
  static ThreatLevelStatus checkStatus(PolicyEvaluation policyEvaluation) {
    // With no alerts, or only actions other than fail and warn, the status stays PASS.
    ThreatLevelStatus status = ThreatLevelStatus.PASS;
    for (PolicyAlert alert : policyEvaluation.getAlerts()) {
      for (Action action : alert.getActions()) {
        String actionTypeId = action.getActionTypeId();
        if ("fail".equals(actionTypeId))
          status = ThreatLevelStatus.FAIL;
        // The FAIL check stops a later warn from downgrading a fail already seen in this or an
        // earlier alert.
        if ("warn".equals(actionTypeId) && status != ThreatLevelStatus.FAIL)
          status = ThreatLevelStatus.WARN;
      }
    }
    return status;
  }

  /**
   * Only FAIL makes mapPolicyDetails return false.
   */
  enum ThreatLevelStatus {
    PASS, WARN, FAIL;
  }
}
