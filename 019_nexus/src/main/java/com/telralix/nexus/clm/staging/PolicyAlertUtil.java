/*
 * Turns an IQ policy evaluation into appScan.* properties on a rule result and decides whether the
 * rule passes. checkStatus reduces the actions of all alerts to PASS, WARN or FAIL, and
 * mapPolicyDetails records that status together with the component counts.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.clm.dto.model.policy.Action;
import com.telralix.clm.dto.model.policy.PolicyAlert;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.nexus.staging.rule.RuleResult;

import org.jetbrains.annotations.NotNull;

public class PolicyAlertUtil
{
    public static boolean mapPolicyDetails(@NotNull RuleResult ruleResult,
                                           @NotNull PolicyEvaluationResult policyEvaluation) {
        ThreatLevelStatus status = checkStatus(policyEvaluation);
        
        ruleResult.addProperty("appScan.status", status);
        // The violation count is the sum of the three threat level counts; for example, 1
        // critical, 2 severe and 0 moderate give 3.
        ruleResult.addProperty("appScan.violationCount", policyEvaluation.getCriticalComponentCount() +
                                                         policyEvaluation.getSevereComponentCount() +
                                                         policyEvaluation.getModerateComponentCount());
        ruleResult.addProperty("appScan.threatLevelCount.CRITICAL", policyEvaluation.getCriticalComponentCount());
        ruleResult.addProperty("appScan.threatLevelCount.SEVERE", policyEvaluation.getSevereComponentCount());
        ruleResult.addProperty("appScan.threatLevelCount.MODERATE", policyEvaluation.getModerateComponentCount());
        
        // WARN passes as well as PASS; only FAIL returns false.
        return status != ThreatLevelStatus.FAIL;
    }
    
    static ThreatLevelStatus checkStatus(final PolicyEvaluationResult policyEvaluation)
    {
        ThreatLevelStatus status = ThreatLevelStatus.PASS;
        // A fail action makes FAIL final, a warn action raises PASS to WARN, and other action
        // types are ignored; for actions warn, fail, warn the result is FAIL.
        for (PolicyAlert alert : policyEvaluation.getAlerts()) {
            for (Action action : alert.getActions()) {
                String actionTypeId = action.getActionTypeId();
                if ("fail".equals(actionTypeId)) {
                    status = ThreatLevelStatus.FAIL;
                }
                if ("warn".equals(actionTypeId) && status != ThreatLevelStatus.FAIL) {
                    status = ThreatLevelStatus.WARN;
                }
            }
        }
        return status;
    }
    
    static enum ThreatLevelStatus {
        PASS, WARN, FAIL
    }
}
