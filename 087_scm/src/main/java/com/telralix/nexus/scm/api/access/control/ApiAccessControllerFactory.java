/*
 * Hands out one shared ReadWriteApiAccessController, created on the first getInstance call through
 * a holder class; setDelay changes its modification interval at any later time.
 */
package com.telralix.nexus.scm.api.access.control;

/**
 * Provides the shared ApiAccessController instance.
 */
public class ApiAccessControllerFactory
{
    private static final int DEFAULT_DELAY_BETWEEN_MODIFYING_REQUESTS_IN_MILLIS = 725;

    /**
     * Read once at class load from a system property; when true, the shared controller starts with
     * a zero interval instead of 725 ms.
     */
    private static final boolean TEST_MODE = Boolean.getBoolean("api.client.test.mode");

    private ApiAccessControllerFactory() {
        // static access only
    }

    private static class LazyInitializer
    {
        static final ApiAccessController INSTANCE = new ReadWriteApiAccessController(
                TEST_MODE ? 0 : DEFAULT_DELAY_BETWEEN_MODIFYING_REQUESTS_IN_MILLIS);
    }

    public static ApiAccessController getInstance()
    {
        return LazyInitializer.INSTANCE;
    }

    public static void setDelay(final long delay)
    {
        getInstance().setModificationIntervalMilliSeconds(delay);
    }
}
