/*
 * Holds the type id shared by the uniqueness rule type and its evaluator.
 */
package com.telralix.nexus.staging.rule;

public interface UniqStagingRuleConst
{
    String TYPE_ID = "uniq-staging";
}
