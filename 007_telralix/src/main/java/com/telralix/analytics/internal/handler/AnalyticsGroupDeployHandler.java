/*
 * Records which users pass through a handler, keeping each ID once. Each call adds the current
 * user ID to a shared concurrent set before proceeding. Subclasses expose the set size as their
 * gauge, and reset clears the set.
 */
package com.telralix.analytics.internal.handler;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.UserIdHelper;

/**
 * Handler to measure unique group deployers
 */
public abstract class AnalyticsGroupDeployHandler
    extends ComponentSupport
    implements Handler, AnalyticsMarker
{
  /**
   * A concurrent set, since the singleton serves parallel requests; repeated requests by one user
   * collapse to one entry.
   */
  protected final Set<String> userIds = ConcurrentHashMap.newKeySet();

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Recorded before proceeding, so the user counts even if downstream handling fails.
    updateAnalytics();
    return context.proceed();
  }

  public abstract int uniqueUserCount();

  @Override
  public void reset() {
    userIds.clear();
  }

  @VisibleForTesting
  void updateAnalytics()  {
    // A ConcurrentHashMap key set rejects null, so a null ID throws here.
    userIds.add(userId());
  }

  /**
   * Overridable hook for the user ID; by default it reads UserIdHelper.
   */
  protected String userId() {
    return UserIdHelper.get();
  }
}
