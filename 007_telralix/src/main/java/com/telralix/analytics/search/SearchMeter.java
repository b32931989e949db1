/*
 * Counts searches for analytics as they are published on the event bus. Each SearchEvent marks
 * Dropwizard meters in the shared MetricRegistry for its source and its filters, for wildcard and
 * quoted values, and for whether it filtered by format. It also adds its lowercased filter
 * properties to a concurrent map. The search_criteria gauge drains that map on each read, while
 * reset removes the meters so the next mark recreates them from zero. The event handler may run
 * concurrently.
 */
package com.telralix.analytics.search;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.search.event.SearchEvent;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SearchMeter
        implements AnalyticsMarker, EventAware
{
    /**
     * Property name that decides between the format and non-format meters.
     */
    private static final String FORMAT_CRITERIA_KEY = "format";

    public static final String NEXUS_ANALYTICS_REST_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.rest_search_count";

    public static final String NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.ui_search_count";

    public static final String NEXUS_ANALYTICS_FORMAT_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.format_search_count";

    public static final String NEXUS_ANALYTICS_WILDCARD_STAR_SEARCH_COUNT_GAUGE_NAME =
            "nexus.analytics.wildcard_star_search_count";

    public static final String NEXUS_ANALYTICS_WILDCARD_QUESTION_MARK_SEARCH_COUNT_GAUGE_NAME =
            "nexus.analytics.wildcard_question_mark_search_count";

    public static final String NEXUS_ANALYTICS_QUOTED_SEARCH_COUNT_GAUGE_NAME =
            "nexus.analytics.quoted_search_count";

    public static final String NEXUS_ANALYTICS_NON_FORMAT_SEARCH_COUNT_GAUGE_NAME =
            "nexus.analytics.non_format_search_count";

    public static final String NEXUS_ANALYTICS_SEARCH_CRITERIA_COUNT =
            "nexus.analytics.search_criteria_count";

    public static final String NEXUS_ANALYTICS_SEARCH_CRITERIA =
            "nexus.analytics.search_criteria";

    private final MetricRegistry metricRegistry;

    /**
     * Per-property occurrence counts since the last gauge read; keys are lowercased, and a
     * property used twice in one search counts twice.
     */
    private final Map<String, Integer> searchFilterPropertyCount;

    @Autowired
    public SearchMeter(final MetricRegistry metricRegistry) {
        // Fails fast with a NullPointerException when no registry is supplied.
        this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
        this.searchFilterPropertyCount = new ConcurrentHashMap<>();
    }

    /**
     * Retrieve a map where keys correspond to criteria names, i.e., {format, maven, foo, etc.} and the values
     * represent the number of times that the criteria appeared in a search. Each search criteria may appear multiple
     * times within the same search request, which is why search criteria counts are stored in a map.
     *
     * <p>
     * This gauge clears the searchFilterPropertyCount map after each analytics report, but does not clear the meters.
     * See {@link SearchMeter#reset()} for a resetting that clears meter values.
     *
     * @return a map whose keys are names of search criteria and value corresponds to the number of times that it
     * appeared in a search
     */
    @Gauge(name = "nexus.analytics.search_criteria", absolute = true)
    public Map<String, Integer> getSearchFilterProperties() {
        Map<String, Integer> returnValue = new HashMap<>();
        // Removing each key as it is read hands its count over per key. An increment arriving
        // after the removal starts a new count for the next report instead of being lost.
        for (String key : searchFilterPropertyCount.keySet()) {
            Integer value = searchFilterPropertyCount.remove(key);
            if (value != null) {
                returnValue.put(key, value);
            }
        }

        return returnValue;
    }

    @Subscribe
    @AllowConcurrentEvents
    public void markSearch(final SearchEvent event) {
        // Sources other than UI and REST throw before anything is counted, so such an event leaves
        // no trace in any meter or in the property map.
        switch (event.getSource()){
            case UI: {
              metricRegistry.meter(NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME).mark();
              break;
            }
            case REST: {
              metricRegistry.meter(NEXUS_ANALYTICS_REST_SEARCH_COUNT_GAUGE_NAME).mark();
              break;
            }
            default:
                throw new IllegalStateException("Unexpected value: " + event.getSource());
        }
        List<String> searchCriteria = new ArrayList<>();
        // Null properties are skipped here but are still counted by the loop below.
        event.getSearchFilters().stream()
                .map(SearchFilter::getProperty)
                .filter(Objects::nonNull)
                .map(String::toLowerCase)
                .forEach(property -> searchFilterPropertyCount.compute(property, (prop, value) -> value == null ? 1 : value + 1));

        // Example: a UI search with filters format=maven and name=foo*? marks the criteria count
        // twice and the star and question-mark meters once each, and the format meter is marked
        // once below.
        for (SearchFilter searchFilter : event.getSearchFilters()) {
            searchCriteria.add(searchFilter.getProperty());
            metricRegistry.meter(NEXUS_ANALYTICS_SEARCH_CRITERIA_COUNT).mark();
            String searchValue = searchFilter.getValue();
            if(searchValue != null && !searchValue.isEmpty()) {
              if (searchValue.contains("*")) {
                metricRegistry.meter(NEXUS_ANALYTICS_WILDCARD_STAR_SEARCH_COUNT_GAUGE_NAME).mark();
              }
              if (searchValue.contains("\"")) {
                metricRegistry.meter(NEXUS_ANALYTICS_QUOTED_SEARCH_COUNT_GAUGE_NAME).mark();
              }
              if (searchValue.contains("?")) {
                metricRegistry.meter(NEXUS_ANALYTICS_WILDCARD_QUESTION_MARK_SEARCH_COUNT_GAUGE_NAME).mark();
              }
            }
        }

      // Compares each property as given, so only an exact "format" selects the format meter;
      // exactly one of the two meters is marked per search.
      if (searchCriteria.stream()
              .anyMatch(criterion -> FORMAT_CRITERIA_KEY.equals(criterion))) {
          metricRegistry.meter(NEXUS_ANALYTICS_FORMAT_SEARCH_COUNT_GAUGE_NAME).mark();
      }
      else {
          metricRegistry.meter(NEXUS_ANALYTICS_NON_FORMAT_SEARCH_COUNT_GAUGE_NAME).mark();
      }
    }

    @Override
    public void reset() {
        // Removing a meter drops its accumulated count, and MetricRegistry.meter creates a fresh
        // one on the next mark. The property map is left for the gauge to drain.
        metricRegistry.remove(NEXUS_ANALYTICS_REST_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_FORMAT_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_WILDCARD_STAR_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_WILDCARD_QUESTION_MARK_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_QUOTED_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_NON_FORMAT_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME);
        metricRegistry.remove(NEXUS_ANALYTICS_SEARCH_CRITERIA_COUNT);
    }
}
