package com.telralix.nexus.scm.api.access.control;

/**
 * An interface for controlling SCM API access.
 * Provides the parts of the interface necessary for implementations to hook into the client framework.
 */
public interface ApiAccessController
{
    /**
     * Will wait for exclusive access to an authorized API
     * @param clientApiID a unique identifier for the client
     * @param timeoutInMillis number of milliseconds to wait for access
     * @param isForModifying true if the reservation is for a modifying operation
     * @param customDelay additional milliseconds to wait in addition to the standard modification delay if modifying
     */
    void acquireApi(
            final String clientApiID,
            final int timeoutInMillis,
            final boolean isForModifying,
            final long customDelay);

    /**
     * Releases the API for other calls
     * @param clientApiID a unique identifier for the client
     * @param wasForModifying true if the reservation is for a modifying operation
     */
    void releaseApi(final String clientApiID, boolean wasForModifying);

    /**
     * Sets the milliseconds to wait after a reservation is released before a modifying request can be made
     * @param modificationIntervalMilliSeconds milliseconds to wait after a reservation is released
     */
    void setModificationIntervalMilliSeconds(long modificationIntervalMilliSeconds);
}
