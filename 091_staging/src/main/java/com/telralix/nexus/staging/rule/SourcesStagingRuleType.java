/*
 * Registers the sources rule under SourcesStagingRuleConst.TYPE_ID, matching its evaluator's hint,
 * and supplies the name and description shown for it.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

@Component(role = StagingRuleType.class, hint = SourcesStagingRuleConst.TYPE_ID)
public class SourcesStagingRuleType
    extends StagingRuleType
    implements SourcesStagingRuleConst
{
    @Override
    public String getDescription() {
        return "Validate the existence of sources jar.";
    }

    @Override
    public String getId() {
        return TYPE_ID;
    }

    @Override
    public String getName() {
        return "Sources Validation";
    }

}
