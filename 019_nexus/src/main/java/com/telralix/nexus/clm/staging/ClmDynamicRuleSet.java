/*
 * Builds the IQ Policy rule set that staging runs for a repository, or returns null when no such
 * rule applies. getRuleSet needs four things in turn: a CLMApplicationID property on the staging
 * profile, an IQ connector that is configured, that connector being active, and a current
 * repository activity of close, promote or release. When all hold, it returns a RuleSet with one
 * StagingRule whose evaluator is a ClmStagingRuleEvaluator. That evaluator carries the application
 * id, the matching Stage, the connector's REST and property settings, the Nexus temporary
 * directory and the shared Walker.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.insight.rm.rest.Stage;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CProperty;
import com.telralix.nexus.staging.rule.DynamicRuleSet;
import com.telralix.nexus.staging.rule.RuleSet;
import com.telralix.nexus.staging.rule.RuleType;
import com.telralix.nexus.staging.rule.StagingRule;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.Walker;

@Singleton
@Named
public class ClmDynamicRuleSet
    implements DynamicRuleSet
{

    private static final Logger log = LoggerFactory.getLogger(ClmDynamicRuleSet.class);

    /**
     * Name of the staging profile property whose value is sent to the IQ server as the application
     * id.
     */
    public static final String CLM_APPLICATION_ID = "CLMApplicationID";

    private final NexusConfiguration nexusConfiguration;

    private final ClmConnector clmConnector;

    private final Walker walker;

    private final ActivityManager activityManager;

    @Inject
    public ClmDynamicRuleSet(final NexusConfiguration nexusConfiguration, final ClmConnector clmConnector,
                              final Walker walker, final ActivityManager activityManager)
    {
        this.nexusConfiguration = nexusConfiguration;
        this.clmConnector = clmConnector;
        this.walker = walker;
        this.activityManager = activityManager;
    }

    /**
     * Rule type shared with ClmStagingProfileRepositoryProcessor, which matches its id "iq-policy"
     * against the typeId of recorded activity events.
     */
    static final RuleType TYPE = new RuleType() {
        @Override
        public String getName() {
            return "IQ Policy";
        }

        @Override
        public String getId() {
            return "iq-policy";
        }

        public String getDescription() {
            return "IQ Policy";
        }
    };

    @Override
    public RuleSet getRuleSet(CProfile profileModel, Repository repository, RepositoryState repositoryState,
                              Repository targetRepository) {
        String appId = findApplicationId(profileModel);
        log.debug("IQ Application id={}", appId);
        // Profiles without the property get no IQ rule, and no warning is logged for them.
        if (appId == null) { //no app id
            return null;
        }
        if (!clmConnector.isConfigured()) { //app id, but no server
            log.warn("Configured IQ Application id={} for Staging Profile id={} but no IQ Server is configured.",
                    appId, profileModel.getId());
            return null;
        }
        if (!clmConnector.isActive()) { //app id, but server is disabled
            log.warn("Configured IQ Application id={} for Staging Profile id={} but IQ Server is disabled.",
                    appId, profileModel.getId());
            return null;
        }

        // The stage is picked from the name of the activity now running on the staging repository:
        // close gives CLOSE_REPOSITORY, while promote and release both give RELEASE_REPOSITORY.
        ActivityManager.ActivityRecorder currentActivity = activityManager.current(repository.getId());
        String activityName = currentActivity.activityName();

        Stage stage = null;
        if (ActivityName.close.matches(activityName)) {
            stage = Stage.CLOSE_REPOSITORY;
        } else if (ActivityName.promote.matches(activityName) || ActivityName.release.matches(activityName)) {
            stage = Stage.RELEASE_REPOSITORY;
        }
        log.debug("Staging activity name={} clm application stage={}", activityName, stage);

        // Any other activity yields no rule set, even when the application id and the server are
        // set up.
        if (stage == null) { //other than close, promotion, or release activity
            return null;
        }
        RuleSet ruleSet = new RuleSet(TYPE.getId(), TYPE.getName());
        // A new evaluator and rule set are built on each call, from connector settings read at
        // that moment.
        ClmStagingRuleEvaluator evaluator = new ClmStagingRuleEvaluator(appId, stage, clmConnector.getRestConfiguration(),
                nexusConfiguration.getTemporaryDirectory(), clmConnector.getConfiguration().getProperties());
        evaluator.setWalker(walker);
        ruleSet.add(new StagingRule(TYPE.getName(), TYPE, repository, repositoryState, targetRepository, evaluator));
        return ruleSet;
    }

    /**
     * Returns the value of the first profile property named CLMApplicationID, or null if no
     * property has that name; later duplicates are ignored.
     */
    private String findApplicationId(CProfile profileModel) {
        String appId = null;
        for (CProperty prop : profileModel.getProperties()) {
            if (CLM_APPLICATION_ID.equals(prop.getName())) {
                appId = prop.getValue();
                break;
            }
        }
        return appId;
    }

}
