/*
 * Requires that a jar-packaged project whose main jar contains Java classes also ships a sources
 * jar next to its POM. The evaluator supplies a POM walker filter and a new processor for each
 * evaluation. For each POM, the processor reads the packaging, derives the sibling jar paths by
 * replacing the last four characters of the POM path, and asks JarHelper whether the main jar
 * exists and contains a class. For each POM the result is one failure, one success, or nothing on
 * the RuleResult.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.helper.JarHelper;
import com.telralix.nexus.staging.rule.walker.AbstractPOMStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.POMWalkerFilter;
import com.telralix.rule.RuleResult;

import org.apache.maven.model.Model;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

@Component(role = StagingRuleEvaluator.class, hint = SourcesStagingRuleConst.TYPE_ID)
public class SourcesStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    /**
     * Static, so every instance shares one filter, and each constructor call replaces it with a
     * new one.
     */
    private static POMWalkerFilter pomWalkerFilter;

    public SourcesStagingRuleEvaluator()
    {
        pomWalkerFilter = new POMWalkerFilter();
    }

    @Override
    protected WalkerFilter getWalkerFilter() {
        return pomWalkerFilter;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor( final Repository repository,
                                                                     final RuleResult ruleEvaluationResult )
    {
        return new SourcesStagingRuleWalkerProcessor( repository, ruleEvaluationResult );
    }

    private class SourcesStagingRuleWalkerProcessor
        extends AbstractPOMStagingRuleWalkerProcessor
    {
        public SourcesStagingRuleWalkerProcessor( final Repository repository, final RuleResult ruleEvaluationResult )
        {
            super( repository, ruleEvaluationResult );
        }

        public void processFileItem( final WalkerContext context, final StorageFileItem item )
            throws Exception
        {
            try
            {
                final Model pomModel = readPOMModel( item );
                final String packaging = pomModel.getPackaging();

                // Only projects with jar packaging are checked
                if ( !"jar".equals( packaging ) )
                {
                    // we don't check those
                    return;
                }
            }
            catch ( final XmlPullParserException e )
            {
                // Unlike the other POM rules, a parse error becomes its own failure immediately,
                // and the jar checks are skipped.
                getRuleResult().addFailure(
                                            "Illegal POM: " + item.getPath() + " "
                                                + e.getMessage().replace( "<", "&lt;" ) );

                return;
            }

            // check if we have a main artifact (jar)
            final String jarPath = item.getPath().substring( 0, item.getPath().length() - 4 ) + ".jar";
            if ( !JarHelper.hasJar( getRepository(), jarPath ) )
            {
                getRuleResult().addFailure(
                                            "Missing: no main jar artifact found in folder '" + item.getParentPath()
                                                + "'" );
            }
            // if the main artifact is a class lib, check also for the sources jar
            else if ( JarHelper.hasJavaClass( getRepository(), jarPath ) )
            {
                final String pomPath = item.getPath();
                // For example, /g/a/1.0/a-1.0.pom gives /g/a/1.0/a-1.0-sources.jar.
                final String javadocPath = pomPath.substring( 0, pomPath.length() - 4 ) + "-sources.jar";

                // Only the staged repository's local storage is consulted for the sources jar.
                if ( !getRepository().getLocalStorage().containsItem( getRepository(),
                                                                      new ResourceStoreRequest( javadocPath, true ) ) )
                {
                    getRuleResult().addFailure(
                                                "Missing: no sources jar found in folder '" + item.getParentPath()
                                                    + "'" );
                }
                else
                {
                    getRuleResult().addSuccess(
                                                "Succeeded to validate '" + item.getPath() + "' on repository '"
                                                    + getRepository().getId() + "'. " );
                }
            }
        }
    }
}
