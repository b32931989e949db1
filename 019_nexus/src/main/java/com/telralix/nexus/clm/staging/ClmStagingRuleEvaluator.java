/*
 * Evaluates the IQ Policy rule for one staging repository. evaluate checks that the repository has
 * the Maven facet and only then hands over to the base evaluation; otherwise it returns a result
 * with a single failure naming the repository. getWalkerProcessor supplies the
 * ClmStagingRuleWalkerProcessor, passing on the application id, stage, server configuration,
 * temporary directory and scan options held here.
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
 * CLM {@link AbstractStagingRuleEvaluator}.
 */
public class ClmStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
    private final RestClientConfiguration clmServerConfig;

    private final String appId;

    private File tempDir;

    private final Stage stage;

    private final Properties properties;

    /**
     * Holds the values that each walker processor needs; ClmDynamicRuleSet creates a new evaluator
     * for every rule set it builds.
     */
    public ClmStagingRuleEvaluator(final String appId, final Stage stage, final RestClientConfiguration clmServerConfig, final File tempDir, final Properties properties) {
        this.appId = appId;
        this.stage = stage;
        this.clmServerConfig = clmServerConfig;
        this.tempDir = tempDir;
        this.properties = properties;
    }

    @Override
    protected WalkerFilter getWalkerFilter() {
        return null;
    }

    @Override
    public RuleResult evaluate(final StagingRule stagingRule) {
        Repository repository = stagingRule.getRepository();
        // Non-Maven repositories fail rather than being walked, since the walker processor turns
        // each file path into Maven coordinates.
        if (repository.getRepositoryKind().isFacetAvailable(MavenRepository.class)) {
            return super.evaluate(stagingRule);
        }
        RuleResult result = new RuleResult(stagingRule);
        result.addFailure("Repository " + repository.getId() + " does not support IQ Policy evaluation");
        return result;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository, final RuleResult ruleEvaluationResult) {
        // Given a non-Maven repository, the method throws IllegalArgumentException instead of
        // returning a processor.
        if (repository.getRepositoryKind().isFacetAvailable(MavenRepository.class)) {
            return new ClmStagingRuleWalkerProcessor(
                (MavenRepository) repository,
                ruleEvaluationResult,
                appId,
                stage,
                clmServerConfig,
                tempDir,
                properties
            );
        }
        throw new IllegalArgumentException();
    }
}
