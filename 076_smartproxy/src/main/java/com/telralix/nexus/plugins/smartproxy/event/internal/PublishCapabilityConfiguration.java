/*
 * Holds the publish capability's settings and converts them to and from the string property map
 * under the keys "repository" and "feedEnabled"; the fluent setters return this so values can be
 * chained.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Configuration for {@link PublishCapability}.
 */
public class PublishCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String REPOSITORY_ID = "repository";

  @NonNls
  public static final String FEED_ENABLED = "feedEnabled";

  private String repositoryId;

  private boolean feedEnabled;

  public PublishCapabilityConfiguration() {
  }

  public PublishCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);
    // A missing key leaves the repository id null.
    this.repositoryId = properties.get(REPOSITORY_ID);
    // A missing or empty value falls back to false.
    this.feedEnabled = parseBoolean(properties.get(FEED_ENABLED), false);
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public PublishCapabilityConfiguration withRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
    return this;
  }

  public boolean isFeedEnabled() {
    return feedEnabled;
  }

  public PublishCapabilityConfiguration withFeedEnabled(boolean flag) {
    this.feedEnabled = flag;
    return this;
  }

  /**
   * Produces the same keys the map constructor reads, so a round trip preserves both values; the
   * flag is written as "true" or "false", and a null repository id is stored as a null value.
   */
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    props.put(REPOSITORY_ID, repositoryId);
    props.put(FEED_ENABLED, String.valueOf(feedEnabled));
    return props;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getSimpleName()).append("{");
    sb.append("repositoryId='").append(repositoryId).append('\'');
    sb.append(", feedEnabled=").append(feedEnabled);
    sb.append('}');
    return sb.toString();
  }
}
