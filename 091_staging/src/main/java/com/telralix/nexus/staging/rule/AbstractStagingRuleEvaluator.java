/*
 * Runs one staging rule over a repository by walking its whole tree from "/" and collecting
 * findings into a RuleResult. evaluate builds the walker context with a filter and a processor
 * that each subclass supplies. The processor receives the result and records successes and
 * failures into it while the walker visits items.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.rule.RuleResult;

import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

public abstract class AbstractStagingRuleEvaluator
    extends AbstractLogEnabled
    implements StagingRuleEvaluator
{

    /**
     * Injected walker shared by every evaluation this instance runs.
     */
    @Requirement
    private Walker walker;

    public RuleResult evaluate( StagingRule stagingRule )
    {

        RuleResult result = new RuleResult( stagingRule );

        WalkerContext walkerContext =
            new DefaultWalkerContext( stagingRule.getRepository(), new ResourceStoreRequest( "/" ), getWalkerFilter() );

        AbstractStagingRuleWalkerProcessor processor =
            getWalkerProcessor( stagingRule.getRepository(), result );

        walkerContext.getProcessors().add( processor );

        // pass the target repository into walker context
        walkerContext.getContext().put( "targetRepository", stagingRule.getTargetRepository() );

        walker.walk( walkerContext );

        // The result holds whatever the processor added during the walk; if no item passed the
        // filter, it holds no entries.
        return result;
    }

    protected abstract AbstractStagingRuleWalkerProcessor getWalkerProcessor( Repository repository, RuleResult ruleEvaluationResult );

    protected abstract WalkerFilter getWalkerFilter();

}
