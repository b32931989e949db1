/*
 * Holds the POM validation rule's type id, which the rule type and its evaluator both use as their
 * component hint.
 */
package com.telralix.nexus.staging.rule;

public interface POMStagingRuleConst {

    public static final String TYPE_ID = "pom-staging";

}
