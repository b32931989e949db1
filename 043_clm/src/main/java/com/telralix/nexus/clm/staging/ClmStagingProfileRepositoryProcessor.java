/*
 * When a staging repository's details are built, this class reads the newest recorded activity for
 * that repository. For each CLM event in it that has a scan status, it adds a "Violations"
 * property. An event counts as CLM when it has a typeId of "clm" and an "x."-prefixed
 * appScan.status property. Its six scan values are then read in ORDERED_PROPERTIES order and
 * joined with commas. The three lookup helpers scan the event's property list linearly, matching
 * names exactly and case-sensitively.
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

/**
 * Responsible for adding properties on the staging profile repository when CLM information is available.
 */
@Named
@Singleton
public class ClmStagingProfileRepositoryProcessor
    implements StagingProfileRepositoryProcessor
{
    private static final Logger log = LoggerFactory.getLogger(ClmStagingProfileRepositoryProcessor.class);

    /**
     * The name of the property added to the repository.
     */
    private static final String PROPERTY_NAME = "Violations";

    // Event property names, in the order their values are reported
    static final List<String> ORDERED_PROPERTIES = Lists.newArrayList("appScan.status", "appScan.violationCount",
                                                                "appScan.threatLevelCount.CRITICAL", "appScan.threatLevelCount.SEVERE",
                                                                "appScan.threatLevelCount.MODERATE", "appScan.url");

    private final ActivityManager activityManager;

    @Inject
    public ClmStagingProfileRepositoryProcessor(final ActivityManager activityManager) {
        this.activityManager = Preconditions.checkNotNull(activityManager);
    }

    @Override
    public void process(final StagingProfileRepositoryDTO repository) {
        // Activities are used as listed, so the last element is treated as the newest. A null or
        // empty list leaves the DTO unchanged.
        List<CActivity> activities = activityManager.list(repository.getRepositoryId());
        if (activities == null || activities.isEmpty()) {
            log.debug("No activities to model for repoId: {}", repository.getRepositoryId());
            return;
        }

        // Only look at the most recent activity
        CActivity lastestActivity = activities.get(activities.size() - 1);
        // Every matching event in the newest activity adds its own property, so two CLM events
        // give two Violations entries. Events with typeId clm but no status are skipped.
        for (CActivityEvent event : lastestActivity.getEvents()) {
            if (containsNameWithValue("typeId", "clm", event.getProperties())) {
                if (containsName(prefixForStagingProperty("appScan.status"), event.getProperties())) {
                    log.debug("CLM enhancing properties for repoId: {}", repository.getRepositoryId());
                    repository.getProperties().add(processEvent(event));
                }
            }
        }
    }

    /**
     * Build custom StagingPropertyDTO based on event.
     *
     * @param event the CLM activity event
     * @return the property holding the event's values as CSV
     */
    private StagingPropertyDTO processEvent(final CActivityEvent event) {
        // grab all properties in order specified
        List<String> dataPoints = Lists.newArrayList();
        // Each name in ORDERED_PROPERTIES fixes one column. With violationCount 3 and CRITICAL,
        // SEVERE and MODERATE counts of 1, 2 and 0, the value reads status,3,1,2,0,url, using the
        // event's own status and URL.
        for (String property : ORDERED_PROPERTIES) {
            dataPoints.add(findPropertyValue(prefixForStagingProperty(property), event.getProperties()));
        }

        StagingPropertyDTO stagingPropertyDTO = new StagingPropertyDTO();
        stagingPropertyDTO.setName(PROPERTY_NAME);
        // concatentate values as CSV
        stagingPropertyDTO.setValue(Joiner.on(",").join(dataPoints));
        return stagingPropertyDTO;
    }

    /**
     * Returns the first match. If any of the six names is missing, the IllegalStateException
     * leaves process, so that event adds no property and later events are not examined.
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
     * Name and value must both match exactly on the same property, so a typeId of "CLM" would not
     * count.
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
     * Event properties are prefixed with 'x.'.
     */
    private String prefixForStagingProperty(final String propertyName) {
        // Every lookup goes through this, so the names in ORDERED_PROPERTIES are written without
        // the prefix.
        return "x." + propertyName;
    }
}
