/*
 * Describes the javadoc rule to callers, with its id taken from JavadocStagingRuleConst.TYPE_ID.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

/**
 * The hint equals the id, so lookups by type id find this component.
 */
@Component( role = StagingRuleType.class, hint = JavadocStagingRuleConst.TYPE_ID )
public class JavadocStagingRuleType
    extends StagingRuleType
    implements JavadocStagingRuleConst
{

    @Override
    public String getDescription()
    {
        return "Validate the existence of javadoc jar.";
    }

    @Override
    public String getId()
    {
        return TYPE_ID;
    }

    @Override
    public String getName()
    {
        return "Javadoc Validation";
    }

}
