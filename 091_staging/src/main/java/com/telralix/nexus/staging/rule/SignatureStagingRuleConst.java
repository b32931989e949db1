/*
 * Holds the signature rule's type id, which the rule type and its evaluator both use as their
 * component hint.
 */
package com.telralix.nexus.staging.rule;

public interface SignatureStagingRuleConst
{
    public static final String TYPE_ID = "signature-staging";
}
