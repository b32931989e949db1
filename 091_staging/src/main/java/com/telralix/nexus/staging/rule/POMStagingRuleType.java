/*
 * Registers the POM validation rule under POMStagingRuleConst.TYPE_ID and returns that same
 * constant as its id, which keeps the type paired with its evaluator. It also supplies the rule's
 * display name and description.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

@Component(role = StagingRuleType.class, hint = POMStagingRuleConst.TYPE_ID)
public class POMStagingRuleType
    extends StagingRuleType
    implements POMStagingRuleConst
{
    @Override
    public String getDescription() {
        return "Validate the project url, license, scm, and the developer list of the POMs.";
    }

    @Override
    public String getId() {
        return TYPE_ID;
    }

    @Override
    public String getName() {
        return "POM Validation";
    }

}
