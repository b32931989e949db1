/*
 * Fails any POM that declares a repository or plugin repository with releases enabled. The base
 * evaluator walks the repository with the POM filter and passes each accepted item to the
 * processor. The processor parses the POM and checks both repository lists with
 * isSnapshotRepository. It then records one failure listing the offending lists, or one success.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractPOMStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.POMWalkerFilter;
import com.telralix.rule.RuleResult;

import org.apache.maven.model.Model;
import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

@Component( role = StagingRuleEvaluator.class, hint = "no-release-repo-staging" )
public class NoReleaseRepoStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{

    /**
     * Static and shared across instances; each constructor call replaces it.
     */
    private static POMWalkerFilter pomWalkerFilter;

    public NoReleaseRepoStagingRuleEvaluator()
    {
        super();
        pomWalkerFilter = new POMWalkerFilter();
    }

    protected WalkerFilter getWalkerFilter()
    {
        return pomWalkerFilter;
    }

    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor( Repository repository, RuleResult ruleEvaluationResult )
    {
        return new NoReleaseRepoStagingRuleWalkerProcessor( repository, ruleEvaluationResult );
    }

    /**
     * For pom, do not allow release repository(s) and plugin repositor(ies)
     */
    private class NoReleaseRepoStagingRuleWalkerProcessor
        extends AbstractPOMStagingRuleWalkerProcessor
    {

        public NoReleaseRepoStagingRuleWalkerProcessor( Repository repository, RuleResult ruleEvaluationResult )
        {
            super( repository, ruleEvaluationResult );
        }

        @Override
        protected void processFileItem( WalkerContext context, StorageFileItem item )
            throws Exception
        {
            // A parse error here is not caught and leaves processFileItem, unlike the javadoc
            // rule, which records it as a failure.
            Model model = readPOMModel( item );

            // Collects at most one message per repository list.
            StringBuffer errorMsg = new StringBuffer();

            if ( model.getRepositories() != null )
            {
                // do not allow release repository
                for ( org.apache.maven.model.Repository repo : model.getRepositories() )
                {
                    // The loop breaks on the first offending entry, so several release
                    // repositories still produce one message.
                    if ( !isSnapshotRepository( repo ) )
                    {
                        errorMsg.append( "Release repository is not allowed, " );
                        break;
                    }
                }
            }

            if ( model.getPluginRepositories() != null )
            {
                // do not allow plugin release repository
                for ( org.apache.maven.model.Repository repo : model.getPluginRepositories() )
                {
                    if ( !isSnapshotRepository( repo ) )
                    {
                        errorMsg.append( "Release plugin repository is not allowed, " );
                        break;
                    }
                }
            }

            if ( errorMsg.length() > 0 )
            {
                // Removes the trailing ", ", e.g. with both lists offending the text ends "Release
                // repository is not allowed, Release plugin repository is not allowed".
                errorMsg.setLength( errorMsg.length() - 2 );

                getRuleResult().addFailure( "Illegal POM: " + item.getPath() + ": " + errorMsg.toString() );
            }
            else
            {
                getRuleResult().addSuccess(
                    "Succeeded to validate '" + item.getPath() + "' on repository '" + getRepository().getId() + "'. " );
            }

        }

    }

    /**
     * Returns true only when a releases element exists and is disabled; a repository with no
     * releases element counts as a release repository and fails the rule.
     */
    private boolean isSnapshotRepository( org.apache.maven.model.Repository repo )
    {
        if ( repo.getReleases() != null && !repo.getReleases().isEnabled() )
        {
            return true;
        }

        return false;

    }

}
