/*
 * Holds the subscribe settings read from the capability's string property map and written back by
 * asMap under the same four keys. It is the EventSubscriber.Configuration passed to subscribe. The
 * defaults are: preemptive fetch off, delete on, feed off.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.telralix.nexus.plugins.smartproxy.event.EventSubscriber;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

public class SubscribeCapabilityConfiguration
    extends CapabilityConfigurationSupport
    implements EventSubscriber.Configuration
{
  @NonNls
  public static final String REPOSITORY_ID = "repository";

  @NonNls
  public static final String PREEMPTIVE_FETCH = "preemptiveFetch";

  @NonNls
  public static final String DELETE = "delete";

  @NonNls
  public static final String FEED_ENABLED = "feedEnabled";

  private String repositoryId;

  private boolean preemptiveFetch;

  private boolean delete;

  private boolean feedEnabled;

  public SubscribeCapabilityConfiguration() {}

  /**
   * A missing repository key leaves repositoryId null. For the boolean keys, the second argument
   * of parseBoolean is the default used for an absent value.
   */
  public SubscribeCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    this.repositoryId = properties.get(REPOSITORY_ID);
    this.preemptiveFetch = parseBoolean(properties.get(PREEMPTIVE_FETCH), false);
    // Delete defaults to true, which matches the initial value of the descriptor's delete
    // checkbox.
    this.delete = parseBoolean(properties.get(DELETE), true);
    this.feedEnabled = parseBoolean(properties.get(FEED_ENABLED), false);
  }

  @Override
  public String getRepositoryId() {
    return repositoryId;
  }

  /**
   * The with methods mutate this instance and return it for chaining; they do not make a copy.
   */
  public SubscribeCapabilityConfiguration withRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
    return this;
  }

  @Override
  public boolean isPreemptiveFetch() {
    return preemptiveFetch;
  }

  public SubscribeCapabilityConfiguration withPreemptiveFetch(final boolean preemptiveFetch) {
    this.preemptiveFetch = preemptiveFetch;
    return this;
  }

  @Override
  public boolean isDelete() {
    return delete;
  }

  public SubscribeCapabilityConfiguration withDelete(final boolean delete) {
    this.delete = delete;
    return this;
  }

  public boolean isFeedEnabled() {
    return feedEnabled;
  }

  public SubscribeCapabilityConfiguration withFeedEnabled(final boolean flag) {
    this.feedEnabled = flag;
    return this;
  }

  /**
   * Booleans are written as "true" or "false". A null repositoryId is stored as a null map value,
   * which HashMap accepts.
   */
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    props.put(REPOSITORY_ID, repositoryId);
    props.put(PREEMPTIVE_FETCH, String.valueOf(preemptiveFetch));
    props.put(DELETE, String.valueOf(delete));
    props.put(FEED_ENABLED, String.valueOf(feedEnabled));
    return props;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "repositoryId='" + repositoryId + '\'' +
        ", preemptiveFetch=" + preemptiveFetch +
        ", delete=" + delete +
        ", feedEnabled=" + feedEnabled +
        '}';
  }
}
