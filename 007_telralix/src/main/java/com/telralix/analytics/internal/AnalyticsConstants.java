/*
 * Key names, timeouts and aggregation periods for analytics data. The short keys name fields in
 * the outgoing payload. The NEXUS_ forms put the prefix in front of them for internal use, so
 * NEXUS_COMPONENT_TOTAL_COUNT_KEY is "nexus.analytics.component_total_count". The private
 * constructor prevents instantiation.
 */
package com.telralix.analytics.internal;

public class AnalyticsConstants {

	/**
	 * The trailing dot means plain concatenation yields dotted names. It is also the start of the
	 * gauge names declared in AnalyticsDockerPreferencesUsage.
	 */
	public static final String NEXUS_ANALYTICS_PREFIX = "nexus.analytics.";

	// top-level fields that are specific to the phone home server payload
	public static final String UNIQUE_USERS_KEY = "unique_user_count";
	public static final String COMPONENT_HISTORY_KEY = "component_history";
	public static final String COMPONENT_TOTAL_COUNT_KEY = "component_total_count";
	public static final String BLOCKING_STATE_EVENT_COUNTER_KEY = "run_aggregate_count";
	public static final String BLOCKED_REQUESTS_COUNTER_KEY = "blocked_requests_count";
	public static final String COMPONENT_TOTAL_COUNT_EXCEEDED = "component_total_count_exceeded";
	public static final String PEAK_REQUESTS_PER_DAY_EXCEEDED = "peak_requests_per_day_exceeded";
	public static final String PEAK_COMPONENT_TOTAL_COUNT_PER_DAY_30D_KEY = "peak_component_total_count_per_day_30d";
	public static final String PEAK_STORAGE_KEY = "peak_storage";
	public static final String CONTENT_REQUEST_COUNT = "content_request_count";

	// keys that are used in nexus
	public static final String NEXUS_COMPONENT_TOTAL_COUNT_KEY = NEXUS_ANALYTICS_PREFIX + COMPONENT_TOTAL_COUNT_KEY;

	public static final String NEXUS_BLOCKING_STATE_EVENT_COUNTER_KEY = NEXUS_ANALYTICS_PREFIX
			+ BLOCKING_STATE_EVENT_COUNTER_KEY;

	public static final String NEXUS_BLOCKED_REQUESTS_COUNTER_KEY = NEXUS_ANALYTICS_PREFIX
			+ BLOCKED_REQUESTS_COUNTER_KEY;

	public static final String NEXUS_COMPONENT_HISTORY_KEY = NEXUS_ANALYTICS_PREFIX + COMPONENT_HISTORY_KEY;

	public static final String UNIQUE_USER_AUTHENTICATIONS_COUNT = "unique_user_authentications_count";
	public static final String NEXUS_UNIQUE_USER_AUTHENTICATIONS_COUNT = NEXUS_ANALYTICS_PREFIX
			+ UNIQUE_USER_AUTHENTICATIONS_COUNT;
	public static final String SUCCESSFUL_LAST_24_H = "successful_last_24h";

	public static final String CONTENT_REQUESTS = "content_requests";
	public static final String REQUESTS_PER_MINUTE = "requests_per_minute";
	public static final String PEAK_REQUESTS_PER_DAY_30_D = "peak_requests_per_day_30d";
	public static final String PEAK_REQUESTS_PER_DAY = "peak_requests_per_day";
	public static final String CONTENT_REQUEST_RATES = "content_request_rates";
	public static final String BYTES_DOWNLOADED_BY_FORMAT = "bytes_downloaded_by_format";
	public static final String BYTES_UPLOADED_BY_FORMAT = "bytes_uploaded_by_format";

	public static final String NEXUS_CONTENT_REQUEST_RATES = NEXUS_ANALYTICS_PREFIX + CONTENT_REQUEST_RATES;

	public static final String NEXUS_ANALYTICS_CONTENT_REQUEST_COUNT = NEXUS_ANALYTICS_PREFIX + CONTENT_REQUEST_COUNT;

	public static final String NEXUS_ANALYTICS_UNIQUE_USERS_KEY = NEXUS_ANALYTICS_PREFIX + UNIQUE_USERS_KEY;

	public static final String NEXUS_ANALYTICS_PEAK_STORAGE_KEY = NEXUS_ANALYTICS_PREFIX + PEAK_STORAGE_KEY;

	public static final String RESPONSE_SIZE_KEY = "response_size_data";

	public static final String PEAK_RECORDED_COUNT_30_DAYS = "peak_recorded_count_30d";
	public static final String PEAK_RECORDED_COUNT = "peak_recorded_count";

	/**
	 * The unit is carried only by the constant's name (6 hours, 5 minutes), so each value must be
	 * paired with the matching time unit wherever it is used.
	 */
	public static final long NEXUS_ANALYTICS_TIMEOUT_HOURS_STATIC = 6L;

	public static final long NEXUS_ANALYTICS_TIMEOUT_MINUTES_EXPENSIVE = 5L;

	/**
	 * This has the same value as GRACE_PERIOD_DAYS in CommunityAnalyticsConstants but is defined
	 * separately, so changing one leaves the other unchanged.
	 */
	public static final int TRIAL_PERIOD_DAYS = 30;

	/**
	 * These values are camelCase, unlike the snake_case payload keys above, so readers must match
	 * them exactly.
	 */
	public static final String TOTAL_MONTHLY_REQUESTS = "totalMonthlyRequestMetrics";
	public static final String AVERAGE_MONTHLY_REQUESTS = "averageMonthlyRequestMetrics";
	public static final String HIGHEST_MONTHLY_REQUESTS = "highestMonthlyRequestMetrics";
	public static final String MAX_MONTH = "month";

	/**
	 * The constants are lower-case, so name() and valueOf() use strings such as "last_24h" as
	 * written; renaming a constant changes that string form.
	 */
	public enum AggregationPeriod {
		minute,
		hour,
		day,
		last_24h,
		last_30d,
		month,
	}

	private AnalyticsConstants () {}
}
