package com.telralix.nexus.plugins.smartproxy.event;

/**
 * Event channel subscriber.
 */
public interface EventSubscriber
{
  /**
   * Per-repository subscription settings, keyed by getRepositoryId().
   */
  interface Configuration
  {
    String getRepositoryId();

    boolean isPreemptiveFetch();

    boolean isDelete();
  }

  /**
   * Handle returned by subscribe; cancel() ends that subscription.
   */
  interface Subscription
  {
    Configuration config();

    void cancel();
  }

  Subscription getSubscription(String id);

  /**
   * Subscribe to events for the given configuration.
   *
   * @param config Subscription configuration.
   * @return Current subscription for config.
   * @throws Exception     Subscribing failed.
   */
  Subscription subscribe(Configuration config) throws Exception;

  /**
   * Suspend event handling.
   */
  void suspend();

  /**
   * Check if event handling has been suspended.
   */
  boolean isSuspended();

  /**
   * Resume event handling.
   */
  void resume();
}
