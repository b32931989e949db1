/*
 * Describes the no-release-repository rule to callers, with its id taken from
 * NoReleaseRepoStagingRuleConst.TYPE_ID.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

/**
 * The hint equals the id, so lookups by type id find this component.
 */
@Component( role = StagingRuleType.class, hint = NoReleaseRepoStagingRuleConst.TYPE_ID )
public class NoReleaseRepoStagingRuleType
    extends StagingRuleType
    implements NoReleaseRepoStagingRuleConst
{

    @Override
    public String getDescription()
    {
        return "Validate there are no release enabled repository or pluginRepository defined in POM";
    }

    @Override
    public String getId()
    {
        return TYPE_ID;
    }

    @Override
    public String getName()
    {
        return "POM must not contain release repository";
    }

}
