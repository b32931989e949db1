/*
 * Builds staging rules by looking up a rule type and its evaluator in two injected maps, both
 * keyed by the rule type id. It also lists the supported types and creates rule sets.
 */
package com.telralix.nexus.staging.rule;

import java.util.Collection;
import java.util.Map;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.proxy.repository.Repository;

@Component(role = StagingRuleFactory.class )
public class DefaultStagingRuleFactory
    implements StagingRuleFactory
{
    /**
     * Plexus fills this map with every StagingRuleType component, keyed by component hint.
     */
    @Requirement(role = StagingRuleType.class )
    private Map<String, StagingRuleType> ruleTypes;

    /**
     * staging rule evaluators indexed by staging rule type id. 
     */
    @Requirement(role = StagingRuleEvaluator.class )
    private Map<String, StagingRuleEvaluator> evaluators;
    
    public Collection<StagingRuleType> getSupportedRuleTypes()
    {        
        return ruleTypes.values();
    }

    public StagingRule createStagingRule( String name, String type, Repository stageRepository, Repository targetRepository, boolean enabled )
    {
        // An unknown type id gets null from both maps, so the rule is built with a null type and a
        // null evaluator rather than failing here.
        return new StagingRule( name, ruleTypes.get( type ), stageRepository, targetRepository, evaluators.get( type ), enabled );
    }
    
    public StagingRule createStagingRule( String name, String type, Repository stageRepository, Repository targetRepository )
    {
        // Rules built without an explicit flag start enabled.
        return createStagingRule( name, type, stageRepository, targetRepository, true );
    }

    public StagingRuleSet createStaingRuleSet( String id, String name )
    {
        return new StagingRuleSet( id, name );
    }

    public StagingRuleSet createStaingRuleSet( String id, String name, String description )
    {
        return new StagingRuleSet( id, name, description );
    }

    
}
