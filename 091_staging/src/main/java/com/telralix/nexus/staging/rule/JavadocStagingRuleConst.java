/*
 * Holds "javadoc-staging", the id of the javadoc rule type.
 */
package com.telralix.nexus.staging.rule;

public interface JavadocStagingRuleConst
{
    public static final String TYPE_ID = "javadoc-staging";
}
