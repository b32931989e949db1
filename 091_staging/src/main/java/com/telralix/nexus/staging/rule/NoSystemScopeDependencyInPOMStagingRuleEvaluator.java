/*
 * Flags staged POMs that declare dependencies with scope system, either directly or under
 * dependency management. The evaluator supplies a POM walker filter and, for each evaluation, a
 * new processor bound to the repository and the RuleResult. For each item passed to
 * processFileItem, the processor parses the POM and records exactly one failure or one success.
 * All problems found in one POM are joined into a single comma-separated message rather than
 * reported separately.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.walker.AbstractPOMStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.POMWalkerFilter;
import com.telralix.rule.RuleResult;

import java.io.IOException;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Validates that POMs does not contain any bannerd scopes.
 */
@Component(role = StagingRuleEvaluator.class, hint = "no-system-scope-in-pom-staging")
public class NoSystemScopeDependencyInPOMStagingRuleEvaluator
        extends AbstractStagingRuleEvaluator
{
    /**
     * Created once per evaluator instance and returned for every walk.
     */
    private POMWalkerFilter pomWalkerFilter = new POMWalkerFilter();

    @Override
    protected WalkerFilter getWalkerFilter() {
        return pomWalkerFilter;
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository, final RuleResult ruleEvaluationResult) {
        // The banned scope is fixed here. It is compared case-insensitively, so "System" and
        // "SYSTEM" match as well.
        return new NoSystemScopeDependencyInPOMStagingRuleWalkerProcessor(repository, ruleEvaluationResult, "system");
    }

    private class NoSystemScopeDependencyInPOMStagingRuleWalkerProcessor
            extends AbstractPOMStagingRuleWalkerProcessor
    {
        /**
         * Set once per processor and read by both dependency loops in validatePOM.
         */
        private final String bannedScope;

        public NoSystemScopeDependencyInPOMStagingRuleWalkerProcessor(final Repository repository,
                                                                      final RuleResult ruleEvaluationResult,
                                                                      final String bannedScope)
        {
            super(repository, ruleEvaluationResult);
            this.bannedScope = bannedScope;
        }

        public void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
            validatePOM(item);
        }

        private String getBannedScope() {
            return bannedScope;
        }

        /**
         * Builds groupId:artifactId and then adds version, classifier and type only when each is
         * non-null. For example, version 3.8, no classifier and type jar give junit:junit:3.8:jar.
         * Because a skipped field leaves no empty slot, the position of a field is not fixed.
         */
        private String toString(final Dependency dependency) {
            StringBuilder sb = new StringBuilder();
            sb.append(dependency.getGroupId()).append(":").append(dependency.getArtifactId());
            if (dependency.getVersion() != null) {
                sb.append(":").append(dependency.getVersion());
            }
            if (dependency.getClassifier() != null) {
                sb.append(":").append(dependency.getClassifier());
            }
            if (dependency.getType() != null) {
                sb.append(":").append(dependency.getType());
            }
            return sb.toString();
        }

        /**
         * Every hit is appended with a trailing ", " separator. The text collected here decides
         * between failure and success once parsing and both checks are finished.
         */
        private void validatePOM(final StorageFileItem item) throws IOException, XmlPullParserException {
            final StringBuffer errorMsg = new StringBuffer();

            try {
                final Model model = readPOMModel(item);

                for (Dependency dependency : model.getDependencies()) {
                    // equalsIgnoreCase returns false for a null argument, so a dependency with no
                    // scope element never counts as banned.
                    if (getBannedScope().equalsIgnoreCase(dependency.getScope())) {
                        errorMsg.append("Dependency ").append(toString(dependency))
                                .append(" has banned scope, ");
                    }
                }

                // The dependencyManagement section may be absent, and then only direct
                // dependencies are checked.
                if (model.getDependencyManagement() != null) {
                    for (Dependency dependency : model.getDependencyManagement().getDependencies()) {
                        if (getBannedScope().equalsIgnoreCase(dependency.getScope())) {
                            errorMsg.append("Managed dependency ").append(toString(dependency))
                                    .append(" has banned scope, ");
                        }
                    }
                }
            }
            catch (final XmlPullParserException e) {
                // A parse failure becomes part of the same message instead of propagating. "<" in
                // the parser message is escaped to &lt; before it is added.
                errorMsg.append("Parsing Error: " +
                        e.getMessage().replace("<", "&lt;") +
                        ", ");
            }

            if (errorMsg.length() > 0) {
                // Removes the final ", ". For example, "Dependency a:b has banned scope, " becomes
                // "Dependency a:b has banned scope".
                errorMsg.setLength(errorMsg.length() - 2);
                getRuleResult().addFailure("Banned scopes in POM: "
                        + item.getPath() + ": " + errorMsg.toString());
            }
            else {
                // Reached only when the POM parsed and no dependency in either section had the
                // banned scope.
                getRuleResult().addSuccess(
                        "Succeeded to validate '" + item.getPath() + "' on repository '" + getRepository().getId()
                                + "'. ");
            }

        }

    }

}
