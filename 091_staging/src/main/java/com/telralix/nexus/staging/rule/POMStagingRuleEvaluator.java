/*
 * Checks that staged POMs without a parent carry a name, description, URL, licenses, SCM URL and
 * developers. The evaluator hands out a POM walker filter and creates a new processor for each
 * evaluation. The processor parses each item it receives, collects every missing field into one
 * comma-separated message, and records a single failure or success for that POM. A POM that
 * declares a parent is parsed but not checked, so it passes unless parsing fails.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractPOMStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.POMWalkerFilter;
import com.telralix.rule.RuleResult;

import java.io.IOException;

import org.apache.maven.model.Model;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

@Component(role = StagingRuleEvaluator.class, hint = POMStagingRuleConst.TYPE_ID)
public class POMStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    /**
     * Static, so all instances share one filter, and each constructor call replaces it with a new
     * one.
     */
    private static POMWalkerFilter pomWalkerFilter;

    public POMStagingRuleEvaluator() {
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
        return new POMStagingRuleWalkerProcessor( repository, ruleEvaluationResult );
    }

    private class POMStagingRuleWalkerProcessor
        extends AbstractPOMStagingRuleWalkerProcessor
    {
        public POMStagingRuleWalkerProcessor( final Repository repository, final RuleResult ruleEvaluationResult )
        {
            super( repository, ruleEvaluationResult );
        }

        public void processFileItem( final WalkerContext context, final StorageFileItem item )
            throws Exception
        {
            validatePOM( item );
        }

        /**
         * Builds the message in the same way as the other POM rules: each problem is appended with
         * a trailing ", ", and afterwards the non-empty or empty buffer selects failure or
         * success.
         */
        private void validatePOM( final StorageFileItem item )
            throws IOException, XmlPullParserException
        {
            final StringBuffer errorMsg = new StringBuffer();

            try
            {
                final Model model = readPOMModel( item );

                // A POM that names a parent skips every check below and, unless parsing failed,
                // ends in success.
                if ( model.getParent() == null )
                {
                    // Project name
                    if ( StringUtils.isEmpty( model.getName() ) )
                    {
                        errorMsg.append( "Project name missing, " );
                    }

                    // Project description
                    if ( StringUtils.isEmpty( model.getDescription() ) )
                    {
                        errorMsg.append( "Project description missing, " );
                    }

                    // Project URL
                    if ( StringUtils.isEmpty( model.getUrl() ) )
                    {
                        errorMsg.append( "Project URL missing, " );
                    }

                    // License
                    if ( model.getLicenses() == null || model.getLicenses().isEmpty() )
                    {
                        errorMsg.append( "License information missing, " );
                    }

                    // SCM URL
                    if ( model.getScm() == null || model.getScm().getUrl() == null )
                    {
                        errorMsg.append( "SCM URL missing, " );
                    }

                    // Developers
                    if ( model.getDevelopers() == null || model.getDevelopers().isEmpty() )
                    {
                        errorMsg.append( "Developer information missing, " );
                    }
                }
            }
            catch ( final XmlPullParserException e )
            {
                // A parse error is reported as one more entry in the message, with "<" escaped to
                // &lt;, instead of being thrown.
                errorMsg.append( "Parsing Error: " + e.getMessage().replace( "<", "&lt;" ) + ", " );
            }

            // -------- Reporting the result
            if ( errorMsg.length() > 0 )
            {
                // Removes the last ", ". For example, with name and URL missing, "Project name
                // missing, Project URL missing, " becomes "Project name missing, Project URL
                // missing".
                errorMsg.setLength( errorMsg.length() - 2 );
                getRuleResult().addFailure(
                                            "Invalid POM: " + item.getPath() + ": "
                                                + errorMsg.toString() );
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
