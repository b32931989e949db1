/*
 * Registers the signature rule under SignatureStagingRuleConst.TYPE_ID, the same hint as its
 * evaluator, and supplies its display name and description.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

@Component(role = StagingRuleType.class, hint = SignatureStagingRuleConst.TYPE_ID)
public class SignatureStagingRuleType
    extends StagingRuleType
    implements SignatureStagingRuleConst
{
    @Override
    public String getDescription() {
        return "Signature validation for staged repositories before promotion.";
    }

    @Override
    public String getId() {
        return TYPE_ID;
    }

    @Override
    public String getName() {
        return "Signature Validation";
    }

}
