/*
 * Holds the sources rule's type id, which the rule type and its evaluator both use as their
 * component hint.
 */
package com.telralix.nexus.staging.rule;

public interface SourcesStagingRuleConst
{


    public static final String TYPE_ID = "sources-staging";

}
