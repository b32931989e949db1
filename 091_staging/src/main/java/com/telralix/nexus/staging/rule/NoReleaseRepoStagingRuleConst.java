/*
 * Holds "no-release-repo-staging", the id of this rule type.
 */
package com.telralix.nexus.staging.rule;

public interface NoReleaseRepoStagingRuleConst
{
    public static final String TYPE_ID = "no-release-repo-staging";
}
