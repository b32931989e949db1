/*
 * Builds the CLM staging rule set for a profile whose repository is being closed, promoted or
 * released. getRuleSet looks up the profile's CLM application id, requires a configured server
 * URL, and maps the repository's current staging activity to a CLM stage. When all three are
 * present, it returns one rule wrapping a fresh ClmStagingRuleEvaluator. That evaluator carries
 * the application id, stage, server configuration, temporary directory and stored extra
 * properties. Otherwise getRuleSet returns null.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.insight.rm.rest.Stage;
import com.telralix.nexus.clm.config.ClmServerConfiguration;
import com.telralix.nexus.clm.config.DefaultClmConfiguration;
import com.telralix.nexus.clm.rest.ClmPropertiesConverterUtil;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rule.DynamicRuleSet;
import com.telralix.nexus.staging.rule.RuleSet;
import com.telralix.nexus.staging.rule.RuleType;
import com.telralix.nexus.staging.rule.StagingRule;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.Walker;

@Named
@Singleton
public class ClmDynamicRuleSet
    implements DynamicRuleSet
{
    private static final Logger log = LoggerFactory.getLogger(ClmDynamicRuleSet.class);

    public static final String CLM_APPLICATION_ID = "CLMApplicationID";

    private final NexusConfiguration nexusConfiguration;

    private final ClmServerConfiguration clmConfiguration;

    private final Walker walker;

    private final ActivityManager activityManager;

    private final DefaultClmConfiguration defaultClmConfiguration;

    @Inject
    public ClmDynamicRuleSet(final NexusConfiguration nexusConfiguration, final ClmServerConfiguration clmConfiguration,
                             final Walker walker, final ActivityManager activityManager, final DefaultClmConfiguration defaultClmConfiguration) {
        this.nexusConfiguration = nexusConfiguration;
        this.clmConfiguration = clmConfiguration;
        this.walker = walker;
        this.activityManager = activityManager;
        this.defaultClmConfiguration = defaultClmConfiguration;
    }

    /**
     * Rule type whose name, id and description are all "clm". The same string is the typeId value
     * that ClmStagingProfileRepositoryProcessor matches when it reads activity events.
     */
    private static final RuleType TYPE = new RuleType()
    {
        public String getName() {
            return "clm";
        }

        public String getId() {
            return "clm";
        }

        public String getDescription() {
            return "clm";
        }
    };

    @Override
    public RuleSet getRuleSet(final CProfile profileModel, final Repository repository, final Repository targetRepository) {
        final String appId = clmConfiguration.findApplicationId(profileModel);
        log.debug("CLM application id={}", appId);

        // found no application, none configured
        if (appId == null) {
            // Each of the three early exits returns null, so a caller must treat null as meaning
            // no CLM rule for this profile.
            return null;
        }

        if (StringUtils.isBlank(clmConfiguration.getConfiguration().getServerUrl())) {
            log.error("Configured CLM application id={} for Staging Profile id={} but no CLM Server is configured.",
                appId, profileModel.getId());
            // A profile with an application id but no server URL logs an error and gets no rule.
            return null;
        }

        ActivityManager.ActivityRecorder currentActivity = activityManager.current(repository.getId());

        final String activityName = currentActivity.activityName();
        Stage stage = null;
        // close maps to CLOSE_REPOSITORY, while promote and release both map to
        // RELEASE_REPOSITORY, so those two are evaluated against the same stage.
        if (ActivityName.close.matches(activityName)) {
            stage = Stage.CLOSE_REPOSITORY;
        }
        else if (ActivityName.promote.matches(activityName) || ActivityName.release.matches(activityName)) {
            stage = Stage.RELEASE_REPOSITORY;
        }

        log.debug("Staging activity name={} clm application stage={}", activityName, stage);
        // when neither close, promote nor release, do nothing
        if (stage == null) {
            return null;
        }

        final RuleSet ruleSet = new RuleSet("clm", "clm");

        // A new evaluator is built on each call, so a changed server URL or changed extra
        // properties apply to the next staging action.
        ClmStagingRuleEvaluator evaluator = new ClmStagingRuleEvaluator(appId, stage, clmConfiguration.getConfiguration(), nexusConfiguration.getTemporaryDirectory(), ClmPropertiesConverterUtil.convertToProperties(defaultClmConfiguration.getAdditionalConfiguration()));
        evaluator.setWalker(walker);

        // The rule carries both the staging repository and its target. The evaluator later checks
        // the kind of the staging repository.
        ruleSet.add(new StagingRule("clm", TYPE, repository, targetRepository, evaluator));
        return ruleSet;
    }
}
