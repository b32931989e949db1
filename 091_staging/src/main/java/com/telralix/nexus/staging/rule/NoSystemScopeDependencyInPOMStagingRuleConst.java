/*
 * Holds "no-system-scope-in-pom-staging", the id of this rule type.
 */
package com.telralix.nexus.staging.rule;

public interface NoSystemScopeDependencyInPOMStagingRuleConst
{
    public static final String TYPE_ID = "no-system-scope-in-pom-staging";
}
