/*
 * Describes the uniqueness rule type to the component container: its id, display name and
 * description, with the id taken from UniqStagingRuleConst.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

@Component( role = StagingRuleType.class, hint = UniqStagingRuleConst.TYPE_ID )
public class UniqStagingRuleType
    extends StagingRuleType
    implements UniqStagingRuleConst
{
    @Override
    public String getDescription()
    {
        return "The rule ensure that the artifact doesn't already exist in the system.";
    }

    @Override
    public String getId()
    {
        // Same string as the evaluator's component hint.
        return UniqStagingRuleConst.TYPE_ID;
    }

    @Override
    public String getName()
    {
        return "Artifact Uniqueness Validation";
    }
}
