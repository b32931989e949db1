/*
 * Contract for judging a staging rule and returning its result.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.rule.RuleResult;

public interface StagingRuleEvaluator
{
    String TARGET_REPOSITORY = "targetRepository";

    RuleResult evaluate( StagingRule rule );
}
