package com.telralix.nexus.scm.api.access.control;

/**
 * Thrown when a semaphore request times out, for example, if no API calls are allowed within a specific requested
 * time period.
 */
public class ExclusiveAccessRequestTimeoutException extends RuntimeException
{
    /**
     * Unchecked, so callers of acquireApi need not declare it.
     */
    public ExclusiveAccessRequestTimeoutException(final String message) {
        super(message);
    }
}
