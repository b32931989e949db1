/*
 * Binds a named, typed rule to a source repository, a target repository and the evaluator that
 * judges it. The rule holds no checking logic of its own: evaluate hands the rule object itself to
 * the evaluator, which can then read both repositories through the getters.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.rule.AbstractRule;
import com.telralix.rule.RuleResult;
import com.telralix.rule.RuleType;

import org.sonatype.nexus.proxy.repository.Repository;

public class StagingRule
    extends AbstractRule
{
    private Repository repository;

    private StagingRuleEvaluator evaluator;

    /**
     * Defaults to true, and the five-argument constructor also passes true, so a rule starts
     * disabled only when it is built or set that way.
     */
    private boolean enabled = true;

    private Repository targetRepository;

    public StagingRule( String name, RuleType ruleType, Repository repository, Repository targetRepository, StagingRuleEvaluator evaluator )
    {
        this(name, ruleType, repository, targetRepository, evaluator, true);
    }

    public StagingRule( String name, RuleType ruleType, Repository repository, Repository targetRepository,
                        StagingRuleEvaluator evaluator, boolean enabled )
    {
        super( name, ruleType );

        this.repository = repository;

        this.targetRepository = targetRepository;

        this.evaluator = evaluator;

        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public Repository getRepository()
    {
        return this.repository;
    }

    public StagingRuleEvaluator getEvaluator()
    {
        return this.evaluator;
    }

    /**
     * Passing this rule lets one evaluator instance serve many rules; a null evaluator makes this
     * call throw NullPointerException.
     */
    public RuleResult evaluate()
    {   
        return this.evaluator.evaluate( this );
    }
    
    public Repository getTargetRepository()
    {
        return this.targetRepository;
    }
}
