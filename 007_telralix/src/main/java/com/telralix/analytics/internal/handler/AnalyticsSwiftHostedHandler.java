/*
 * Tracks read and write traffic on Swift hosted repositories and the distinct users behind it.
 * handle checks the repository's format and type, classifies the HTTP action, increments the
 * matching atomic counter and adds the current user id to a concurrent set, then always passes the
 * request on. Three gauges read these values, and reset zeroes both counters and empties the set,
 * so the figures cover the period since the last reset. Counting happens before proceeding, so
 * requests that later fail are counted too.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(AnalyticsSwiftHostedHandler.ANALYTICS_SWIFT_HOSTED_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsSwiftHostedHandler extends ComponentSupport implements ContributedHandler, AnalyticsMarker
{
  /**
   * Used as the component name of this bean.
   */
  public static final String ANALYTICS_SWIFT_HOSTED_HANDLER = "nexusAnalyticsSwiftHostedHandler";

  private static final String SWIFT_FORMAT = "swift";

  private static final String HOSTED_TYPE = "hosted";
  
  private final AtomicLong readRequestCount = new AtomicLong();

  private final AtomicLong writeRequestCount = new AtomicLong();

  /**
   * One set is shared by reads and writes, so a user who both reads and writes is counted once in
   * uniqueUserCount.
   */
  private final Set<String> userIds = ConcurrentHashMap.newKeySet();

  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    Repository repository = context.getRepository();

    // Requests on any other repository pass through without being counted.
    if (!isSwiftHostedRepository(repository)) {
      return context.proceed();
    }

    String action = context.getRequest().getAction();

    // Actions outside the read and write verbs, such as DELETE, are forwarded without incrementing
    // a counter or recording the user.
    if (isReadRequest(action)) {
      updateReadAnalytics();
    }
    else if (isWriteRequest(action)) {
      updateWriteAnalytics();
    }

    return context.proceed();
  }

  @Gauge(name = "nexus.analytics.swift.hosted.read_request_count", absolute = true)
  public long readRequestCount() {
    return readRequestCount.get();
  }

  @Gauge(name = "nexus.analytics.swift.hosted.write_request_count", absolute = true)
  public long writeRequestCount() {
    return writeRequestCount.get();
  }

  @Gauge(name = "nexus.analytics.swift.hosted.unique_user_count", absolute = true)
  public int uniqueUserCount() {
    return userIds.size();
  }

  @Override
  public void reset() {
    readRequestCount.set(0);
    writeRequestCount.set(0);
    userIds.clear();
  }

  @VisibleForTesting
  void updateReadAnalytics() {
    readRequestCount.incrementAndGet();

    userIds.add(userId());
  }

  @VisibleForTesting
  void updateWriteAnalytics() {
    writeRequestCount.incrementAndGet();

    userIds.add(userId());
  }

  /**
   * Overridable source of the current user id, which by default delegates to UserIdHelper.
   */
  protected String userId() {
    return UserIdHelper.get();
  }

  private boolean isSwiftHostedRepository(Repository repository) {
    if (SWIFT_FORMAT.equals(repository.getFormat().getValue()) && HOSTED_TYPE.equals(repository.getType().getValue())) {
      return true;
    }

    return false;
  }

  private boolean isReadRequest(String action) {
    // Matching is case-insensitive, so "get" counts as a read just like "GET".
    if (!"GET".equalsIgnoreCase(action) && !"HEAD".equalsIgnoreCase(action)) {
      return false;
    }

    return true;
  }

  private boolean isWriteRequest(String action) {
    if (!"PUT".equalsIgnoreCase(action) && !"POST".equalsIgnoreCase(action)
        && !"PATCH".equalsIgnoreCase(action)) {
      return false;
    }

    return true;
  }
}
