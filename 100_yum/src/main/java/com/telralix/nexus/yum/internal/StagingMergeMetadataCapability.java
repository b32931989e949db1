/*
 * Watches for staging repositories created under one configured build promotion profile and
 * registers a yum merge-metadata capability on each new repository. As with the generate variant,
 * the base class subscribes this object to the event bus only while it is active. Unlike the
 * generate variant, it triggers no metadata rebuild, and its handler is marked to accept
 * concurrent deliveries.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.collect.Maps;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.events.StagingRepositoryCreatedEvent;
import com.telralix.nexus.staging.internal.StagingFeature;
import com.telralix.nexus.staging.support.capability.StagingConditions;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.yum.YumRegistry;
import org.sonatype.nexus.yum.internal.capabilities.MergeMetadataCapabilityDescriptor;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Staging Merge Metadata Capability.
 */
@Named("yum.staging.merge")
public class StagingMergeMetadataCapability
    extends StagingMetadataCapabilitySupport<StagingMergeMetadataCapabilityConfiguration>
{

  @Inject
  public StagingMergeMetadataCapability(
      final EventBus eventBus,
      final CapabilityRegistry capabilityRegistry,
      final YumRegistry yumRegistry,
      final StagingFeature stagingFeature,
      final StagingConditions stagingConditions)
  {
    super(eventBus, capabilityRegistry, yumRegistry, stagingFeature, stagingConditions);
  }

  @Override
  protected StagingMergeMetadataCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new StagingMergeMetadataCapabilityConfiguration(properties);
  }

  /**
   * Null until configured, which gives the base class's validity condition and description a value
   * to use before any configuration exists.
   */
  String getProfileId() {
    return isConfigured() ? getConfig().getProfileId() : null;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final StagingRepositoryCreatedEvent evt) {
    // Events from any profile other than the configured one are ignored.
    if (evt.getProfile().getId().equals(getConfig().getProfileId())) {
      log.info(
          "Enabling yum metadata merging for group repository {} created from build promotion profile {}",
          evt.getRepositoryId(), evt.getProfile().getId()
      );
      // A failure to add the capability is only logged as a warning, so the handler never throws
      // back into the event bus.
      try {
        addYumMergeMetadataCapability(evt.getRepositoryId());
      }
      catch (Exception e) {
        log.warn(
            "Could not enable yum metadata merging for group repository {} created from build promotion profile {}",
            evt.getRepositoryId(), evt.getProfile().getId(), e
        );
      }
    }
  }

  /**
   * The new capability receives only the repository id; no aliases or other settings are passed
   * along.
   */
  private void addYumMergeMetadataCapability(final String repositoryId)
      throws Exception
  {
    final Map<String, String> properties = Maps.newHashMap();
    properties.put("repository", repositoryId);
    capabilityRegistry().add(MergeMetadataCapabilityDescriptor.TYPE, true, null, properties);
  }

}
