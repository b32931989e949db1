package com.telralix.nexus.scm.api;

/**
 * Holds the shared {@link RateLimitCapturers}, falling back to {@link DefaultRateLimitCapturers}
 * when none has been initialised.
 */
public class RateLimitCapturerProvider {

  private static RateLimitCapturers INSTANCE;

  private RateLimitCapturerProvider() {
    // Prevent instantiation
  }

  /**
   * Only the first non-null value is kept, and later calls are ignored. Call this before any
   * getRateLimitCapturers call, or the default is installed and this does nothing.
   */
  public static void initialiseRateLimitCapturerProvider(RateLimitCapturers rateLimitCapturers) {
    if (INSTANCE == null) {
      INSTANCE = rateLimitCapturers;
    }
  }

  /**
   * Lazily installs DefaultRateLimitCapturers when nothing has been initialised. That instance is
   * kept from then on.
   */
  public static RateLimitCapturers getRateLimitCapturers() {
    if (INSTANCE == null) {
      INSTANCE = new DefaultRateLimitCapturers();
    }
    return INSTANCE;
  }

}
