/*
 * Describes the checksum rule to callers, with its id taken from ChecksumStagingRuleConst.TYPE_ID.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

/**
 * The hint equals the id, so lookups by type id find this component.
 */
@Component( role = StagingRuleType.class, hint = ChecksumStagingRuleConst.TYPE_ID )
public class ChecksumStagingRuleType
    extends StagingRuleType
    implements ChecksumStagingRuleConst
{

    @Override
    public String getDescription()
    {
        return "Validate the md5/sha1 checksums for stage repositories.";
    }

    @Override
    public String getId()
    {
        return TYPE_ID;
    }

    @Override
    public String getName()
    {
        return "Checksum Validation";
    }

}
