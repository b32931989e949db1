/*
 * Holds "checksum-staging", the id of the checksum rule type.
 */
package com.telralix.nexus.staging.rule;

public interface ChecksumStagingRuleConst
{
    public static final String TYPE_ID = "checksum-staging";
}
