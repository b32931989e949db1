/*
 * Evaluates the CLM staging rule for one repository. Maven repositories go to the base class's
 * evaluation, and every other kind fails at once. For Maven repositories it supplies a
 * ClmStagingRuleWalkerProcessor built from the application id, stage, server configuration,
 * temporary directory and scan properties given to the constructor. It sets no walker filter of
 * its own.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.Stage;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;
import com.telralix.nexus.staging.rule.StagingRule;

import java.io.File;
import java.util.Properties;

import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * CLM rule evaluator.
 */
public class ClmStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    private final RestClientConfiguration clmServerConfig;

    private final String appId;

    private File tempDir;

    private final Stage stage;

    private final Properties properties;

    public ClmStagingRuleEvaluator(final String appId, Stage stage, final RestClientConfiguration clmServerConfig, File tempDir, final Properties properties) {
        this.appId = appId;
        this.stage = stage;
        this.clmServerConfig = clmServerConfig;
        this.tempDir = tempDir;
        this.properties = properties;
    }

    @Override
    protected WalkerFilter getWalkerFilter() {
        // no filter
        return null;
    }

    @Override
    public RuleResult evaluate(final StagingRule stagingRule) {
        Repository repository = stagingRule.getRepository();

        // The Maven facet is needed because the walker processor maps item paths to Maven
        // coordinates through the repository's GAV calculator.
        if (repository.getRepositoryKind().isFacetAvailable(MavenRepository.class)) {
            return super.evaluate(stagingRule);
        }

        // for non-maven repos, fail the rule check
        RuleResult result = new RuleResult(stagingRule);
        // A non-Maven repository gets a failed result rather than an empty one, so it cannot pass
        // the CLM rule.
        result.addFailure("Repository " + repository.getId() + " does not support CLM policy evaluation");
        return result;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(Repository repository,
                                                                    RuleResult ruleEvaluationResult)
    {
        if (!repository.getRepositoryKind().isFacetAvailable(MavenRepository.class)) {
            // since up in #evaluate we already "skip over" non-maven repos...
            throw new IllegalArgumentException();
        }
        // Each call builds a new processor, and with it a new scanner.
        return new ClmStagingRuleWalkerProcessor((MavenRepository) repository, ruleEvaluationResult, appId, stage, clmServerConfig, tempDir, properties);
    }
}
