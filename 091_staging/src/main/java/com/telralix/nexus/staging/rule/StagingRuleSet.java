/*
 * Rule set whose members are StagingRule objects; both constructors pass id, name and an optional
 * description to the generic base.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.rule.AbstractRuleSet;

public class StagingRuleSet
    extends AbstractRuleSet<StagingRule>
{

    public StagingRuleSet( String id, String name )
    {
        super( id, name );
    }

    public StagingRuleSet( String id, String name, String description )
    {
        super( id, name, description );
    }
}
