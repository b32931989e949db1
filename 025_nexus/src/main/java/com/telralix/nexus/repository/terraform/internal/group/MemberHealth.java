package com.telralix.nexus.repository.terraform.internal.group;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Tracks the health status of a single group member.
 *
 * <p>A member is considered unhealthy after 3 consecutive failures.
 * The consecutive failure count is reset on any successful request.</p>
 */
public class MemberHealth {

    /**
     * A member becomes unhealthy once the failure streak reaches this value. After the 3rd failure
     * in a row with no success in between, isHealthy returns false.
     */
    private static final int UNHEALTHY_THRESHOLD = 3;

    private final String memberName;

    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);

    private final AtomicInteger totalRequests = new AtomicInteger(0);

    private final AtomicInteger totalFailures = new AtomicInteger(0);

    private final AtomicLong lastSuccessTimestamp = new AtomicLong(0);

    private final AtomicLong lastFailureTimestamp = new AtomicLong(0);

    private volatile String lastErrorMessage;

    public MemberHealth(final String memberName) {
        this.memberName = memberName;
    }

    /**
     * Record a successful request to this member.
     * Resets consecutive failure count.
     */
    public void recordSuccess() {
        // One success clears the whole streak. So fail, fail, succeed, fail, fail still counts as
        // healthy.
        consecutiveFailures.set(0);
        totalRequests.incrementAndGet();
        lastSuccessTimestamp.set(System.currentTimeMillis());
    }

    /**
     * Record a failed request to this member.
     * Increments consecutive failure count.
     *
     * @param error the exception that caused the failure, may be null
     */
    public void recordFailure(@Nullable final Exception error) {
        consecutiveFailures.incrementAndGet();
        totalRequests.incrementAndGet();
        totalFailures.incrementAndGet();
        lastFailureTimestamp.set(System.currentTimeMillis());
        // A null error keeps the previous message rather than clearing it. The message can
        // therefore come from an earlier failure than the latest timestamp.
        if (error != null) {
            lastErrorMessage = error.getClass().getSimpleName() + ": " + error.getMessage();
        }
    }

    /**
     * Check if this member is currently healthy.
     *
     * @return true if the member has not reached the failure threshold
     */
    public boolean isHealthy() {
        return consecutiveFailures.get() < UNHEALTHY_THRESHOLD;
    }

    /**
     * Get the current health status as a string.
     *
     * @return "healthy" or "unhealthy"
     */
    public String getStatus() {
        return isHealthy() ? "healthy" : "unhealthy";
    }

    /**
     * Get the failure rate as a ratio (0.0 to 1.0).
     *
     * @return the ratio of total failures to total requests
     */
    public double getFailureRate() {
        int total = totalRequests.get();
        // Before any request this returns 0.0 instead of 0/0. Example: 1 failure in 4 requests
        // gives 0.25.
        if (total == 0) {
            return 0.0;
        }
        return (double) totalFailures.get() / total;
    }

    // Getters
    public String getMemberName() {
        return memberName;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures.get();
    }

    public int getTotalRequests() {
        return totalRequests.get();
    }

    public int getTotalFailures() {
        return totalFailures.get();
    }

    public long getLastSuccessTimestamp() {
        return lastSuccessTimestamp.get();
    }

    public long getLastFailureTimestamp() {
        return lastFailureTimestamp.get();
    }

    @Nullable
    public Instant getLastSuccessInstant() {
        long ts = lastSuccessTimestamp.get();
        // Zero is the initial value and means no such request was recorded yet. Null is returned
        // rather than the epoch.
        return ts > 0 ? Instant.ofEpochMilli(ts) : null;
    }

    @Nullable
    public Instant getLastFailureInstant() {
        long ts = lastFailureTimestamp.get();
        return ts > 0 ? Instant.ofEpochMilli(ts) : null;
    }

    @Nullable
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Reset the consecutive failure count and last error message.
     */
    public void reset() {
        // Only the streak and the message are cleared. Totals and timestamps are left as they are,
        // so the failure rate does not change.
        consecutiveFailures.set(0);
        lastErrorMessage = null;
    }
}
