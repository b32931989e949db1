/*
 * Adds an "IQ Policy Violations" summary property to a staging repository DTO from the IQ scan
 * results recorded on the repository's activities. process takes the last activity in the list
 * from ActivityManager and looks through its events. Each event whose typeId is "clm" or the IQ
 * rule type id, and which has an x.appScan.status property, yields one property, so several such
 * events add several. processEvent reads the six ORDERED_PROPERTIES, each with the x. prefix, and
 * joins their values with commas.
 */
package com.telralix.nexus.clm.staging;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.api.dto.StagingProfileRepositoryDTO;
import com.telralix.nexus.staging.api.dto.StagingPropertyDTO;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.persist.model.CActivity;
import com.telralix.nexus.staging.persist.model.CActivityEvent;
import com.telralix.nexus.staging.persist.model.CProperty;
import com.telralix.nexus.staging.rest.repository.StagingProfileRepositoryProcessor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
public class ClmStagingProfileRepositoryProcessor
    implements StagingProfileRepositoryProcessor
{

    private static final Logger log = LoggerFactory.getLogger(ClmStagingProfileRepositoryProcessor.class);

    /**
     * Name of the property added to the DTO, once per matching event.
     */
    private static final String PROPERTY_NAME = "IQ Policy Violations";

    /**
     * AppScan status properties, in the order their values are joined.
     */
    static final List<String> ORDERED_PROPERTIES = Lists.newArrayList(
            "appScan.status",
            "appScan.violationCount",
            "appScan.threatLevelCount.CRITICAL",
            "appScan.threatLevelCount.SEVERE",
            "appScan.threatLevelCount.MODERATE",
            "appScan.url"
    );

    private final ActivityManager activityManager;

    @Inject
    public ClmStagingProfileRepositoryProcessor(final ActivityManager activityManager) {
        this.activityManager = Preconditions.checkNotNull(activityManager);
    }

    @Override
    public void process(final StagingProfileRepositoryDTO repository) {
        List<CActivity> activities = activityManager.list(repository.getRepositoryId());

        // A repository with no recorded activity is left unchanged.
        if (activities == null || activities.isEmpty()) {
            log.debug("No activities to model for repoId: {}", repository.getRepositoryId());
            return;
        }

        CActivity lastestActivity = activities.get(activities.size() - 1);

        for (CActivityEvent event : lastestActivity.getEvents()) {
            // Both typeId values are accepted; the check on the status property decides that an
            // event holds scan results before processEvent demands the rest.
            if ((containsNameWithValue("typeId", "clm", event.getProperties()) ||
                    containsNameWithValue("typeId", ClmDynamicRuleSet.TYPE.getId(), event.getProperties())) &&
                    containsName(prefixForStagingProperty("appScan.status"), event.getProperties()))
            {
                log.debug("IQ Server enhancing properties for repoId: {}", repository.getRepositoryId());
                repository.getProperties().add(processEvent(event));
            }
        }
    }

    /**
     * Example: status WARN with critical, severe and moderate counts of 0, 1 and 2 gives the value
     * WARN,3,0,1,2 followed by a comma and the report URL. If any of the six is absent,
     * findPropertyValue throws IllegalStateException and process stops.
     */
    private StagingPropertyDTO processEvent(final CActivityEvent event) {
        List<String> dataPoints = Lists.newArrayList();

        for (String property : ORDERED_PROPERTIES) {
            dataPoints.add(findPropertyValue(prefixForStagingProperty(property), event.getProperties()));
        }

        StagingPropertyDTO stagingPropertyDTO = new StagingPropertyDTO();
        stagingPropertyDTO.setName(PROPERTY_NAME);
        stagingPropertyDTO.setValue(Joiner.on(",").join(dataPoints));
        return stagingPropertyDTO;
    }

    /**
     * Returns the value of the first property with the given name.
     */
    private String findPropertyValue(final String name, final List<CProperty> properties) {
        for (CProperty property : properties) {
            if (property.getName().equals(name)) {
                return property.getValue();
            }
        }
        throw new IllegalStateException("Missing expected property: " + name);
    }

    private boolean containsName(final String name, final List<CProperty> properties) {
        for (CProperty property : properties) {
            if (property.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only when name and value are both equal, case included.
     */
    private boolean containsNameWithValue(final String name, final String value, final List<CProperty> properties) {
        for (CProperty property : properties) {
            if (property.getName().equals(name) && property.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Properties of recorded events carry an x. prefix, so appScan.status is looked up as
     * x.appScan.status.
     */
    private String prefixForStagingProperty(final String propertyName) {
        return "x." + propertyName;
    }

}
