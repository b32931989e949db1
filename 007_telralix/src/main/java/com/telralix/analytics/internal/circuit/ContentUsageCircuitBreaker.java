package com.telralix.analytics.internal.circuit;

import com.google.common.collect.ArrayListMultimap;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.MultiProductPreferenceFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.LongStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.proxy.BypassHttpErrorException;
import org.sonatype.nexus.repository.proxy.ProxyCacheThrottle;
import org.sonatype.nexus.repository.proxy.ProxyThrottledRequestEvent;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.analytics.CommunityAnalyticsConstants.COMMUNITY_EDITION;
import static com.telralix.analytics.CommunityAnalyticsConstants.COMPONENT_COUNT_EXCEEDED_KEY;
import static com.telralix.analytics.CommunityAnalyticsConstants.GRACE_PERIOD_DAYS;
import static com.telralix.analytics.CommunityAnalyticsConstants.HARD_LIMITS_ERROR_MESSAGE;
import static com.telralix.analytics.CommunityAnalyticsConstants.OLD_GRACE_PERIOD_DAYS;
import static com.telralix.analytics.CommunityAnalyticsConstants.REQUESTS_PER_24H_EXCEEDED_KEY;
import static com.telralix.analytics.CommunityAnalyticsConstants.USE_NEW_GRACE_PERIOD_DAYS;
import static com.telralix.analytics.limits.UsageLimitUtil.getFirstExceededDateKeyMasked;

/**
 * Holds the usage level of the last evaluation and, at the hard threshold, stops new content coming in: uploads
 * to hosted repositories and caching of new content by proxy repositories are refused (402, payment required)
 * once the grace period after the first exceeding of a hard limit has ended; during the grace period they go
 * through. Each such request is announced as a throttled request event, blocked or not.
 *
 * The grace period lasts 30 days from the first exceeding a limit, or 45 days where that first exceeding was
 * recorded before the "use new grace period days" flag existed.
 */
@Component
@Scope("singleton")
@Order(Ordered.HIGHEST_PRECEDENCE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageCircuitBreaker
    extends ComponentSupport
    implements ContributedHandler, ProxyCacheThrottle
{
  private static final int PAYMENT_REQUIRED = 402;

  private static final Set<String> WRITE_ACTIONS = Set.of("PUT", "POST", "PATCH");

  private final MultiProductPreferenceFactory preferenceFactory;

  private final GlobalKeyValueStore globalKeyValueStore;

  private final SecretsService secretsService;

  private final EventManager eventManager;

  private final DeploymentAccess deploymentAccess;

  private volatile ContentUtilization usageLevel = ContentUtilization.FREE_TIER;

  @Nullable
  private volatile Instant gracePeriodEnd;

  @Autowired
  public ContentUsageCircuitBreaker(
      final MultiProductPreferenceFactory preferenceFactory,
      final GlobalKeyValueStore globalKeyValueStore,
      final SecretsService secretsService,
      final EventManager eventManager,
      final DeploymentAccess deploymentAccess)
  {
    this.preferenceFactory = checkNotNull(preferenceFactory);
    this.globalKeyValueStore = checkNotNull(globalKeyValueStore);
    this.secretsService = checkNotNull(secretsService);
    this.eventManager = checkNotNull(eventManager);
    this.deploymentAccess = checkNotNull(deploymentAccess);
  }

  /**
   * Takes the level of the latest evaluation; at the hard threshold the end of the grace period is worked out
   * from the first exceeding recorded so far (none recorded yet: the grace period has not started).
   */
  public void setUsageLevel(final ContentUtilization usageLevel) {
    this.gracePeriodEnd = usageLevel == ContentUtilization.HARD_THRESHOLD ? findGracePeriodEnd() : null;
    this.usageLevel = checkNotNull(usageLevel);
  }

  public ContentUtilization getUsageLevel() {
    return usageLevel;
  }

  /**
   * Whether new content is refused now: at the hard threshold, after the grace period.
   */
  public boolean isBlocking() {
    Instant end = gracePeriodEnd;
    return usageLevel == ContentUtilization.HARD_THRESHOLD && end != null && !Instant.now().isBefore(end);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    if (usageLevel == ContentUtilization.HARD_THRESHOLD && isHostedWrite(context)) {
      boolean blocked = isBlocking();
      eventManager.post(new HostedThrottledRequestEvent(blocked));
      if (blocked) {
        log.debug("Refused {} to {}: usage limits exceeded", context.getRequest().getAction(),
            context.getRepository().getName());
        return new Response.Builder().status(Status.failure(PAYMENT_REQUIRED, message())).build();
      }
    }
    return context.proceed();
  }

  @Override
  public void checkCaching(final Repository repository) {
    if (usageLevel == ContentUtilization.HARD_THRESHOLD) {
      boolean blocked = isBlocking();
      eventManager.post(new ProxyThrottledRequestEvent(blocked));
      if (blocked) {
        log.debug("Refused caching new content in {}: usage limits exceeded", repository.getName());
        throw new BypassHttpErrorException(PAYMENT_REQUIRED, message(), ArrayListMultimap.create());
      }
    }
  }

  private String message() {
    return HARD_LIMITS_ERROR_MESSAGE + deploymentAccess.getId();
  }

  private static boolean isHostedWrite(final Context context) {
    return "hosted".equals(context.getRepository().getType().getValue())
        && WRITE_ACTIONS.contains(context.getRequest().getAction());
  }

  @Nullable
  private Instant findGracePeriodEnd() {
    Preferences preferences = preferenceFactory.nodeForProduct(COMMUNITY_EDITION);
    long firstExceeded = LongStream.of(
            preferences.getLong(COMPONENT_COUNT_EXCEEDED_KEY, 0),
            preferences.getLong(REQUESTS_PER_24H_EXCEEDED_KEY, 0),
            recordedTime(COMPONENT_COUNT_EXCEEDED_KEY),
            recordedTime(REQUESTS_PER_24H_EXCEEDED_KEY))
        .filter(time -> time > 0)
        .min()
        .orElse(0);
    if (firstExceeded == 0) {
      return null;
    }
    int days = globalKeyValueStore.getKey(USE_NEW_GRACE_PERIOD_DAYS).isPresent()
        ? GRACE_PERIOD_DAYS : OLD_GRACE_PERIOD_DAYS;
    return Instant.ofEpochMilli(firstExceeded).plus(days, ChronoUnit.DAYS);
  }

  /**
   * The first time the limit was exceeded as kept encrypted in the key-value store; 0 when not known.
   */
  private long recordedTime(final String key) {
    Secret secret = globalKeyValueStore.getString(getFirstExceededDateKeyMasked(key))
        .map(secretsService::from)
        .orElse(null);
    if (secret == null) {
      return 0;
    }
    try {
      return Long.parseLong(String.valueOf(secret.decrypt()));
    }
    catch (RuntimeException e) {
      log.warn("Unreadable first date of {} exceeded", key, e);
      return 0;
    }
  }
}
