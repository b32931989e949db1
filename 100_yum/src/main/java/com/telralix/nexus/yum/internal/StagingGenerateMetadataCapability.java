/*
 * Watches for staging repositories being closed under one configured staging profile. For each
 * one, it registers a yum generate-metadata capability on that repository and then triggers an
 * immediate metadata rebuild. The base class registers this object on the event bus only while the
 * capability is active, so the handler runs only between activation and passivation. createConfig
 * turns the stored property map into the typed configuration that both getProfileId and the
 * handler read.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.events.StagingRepositoryClosedEvent;
import com.telralix.nexus.staging.internal.StagingFeature;
import com.telralix.nexus.staging.support.capability.StagingConditions;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.yum.Yum;
import org.sonatype.nexus.yum.YumHosted;
import org.sonatype.nexus.yum.YumRegistry;
import org.sonatype.nexus.yum.internal.capabilities.GenerateMetadataCapabilityDescriptor;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Staging Generate Metadata Capability.
 */
@Named("yum.staging.generate")
public class StagingGenerateMetadataCapability
    extends StagingMetadataCapabilitySupport<StagingGenerateMetadataCapabilityConfiguration>
{

  @Inject
  public StagingGenerateMetadataCapability(
      final EventBus eventBus,
      final CapabilityRegistry capabilityRegistry,
      final YumRegistry yumRegistry,
      final StagingFeature stagingFeature,
      final StagingConditions stagingConditions)
  {
    super(eventBus, capabilityRegistry, yumRegistry, stagingFeature, stagingConditions);
  }

  @Override
  protected StagingGenerateMetadataCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new StagingGenerateMetadataCapabilityConfiguration(properties);
  }

  /**
   * Returns null before a configuration exists, so the base class's validity condition and
   * description still have a value to work with.
   */
  String getProfileId() {
    return isConfigured() ? getConfig().getProfileId() : null;
  }

  @Subscribe
  public void on(final StagingRepositoryClosedEvent evt) {
    // Only events whose profile id exactly equals the configured one are acted on; events from
    // every other profile are ignored.
    if (evt.getProfile().getId().equals(getConfig().getProfileId())) {
      log.info(
          "Enabling yum metadata generation for staging repository {} created from profile {}",
          evt.getRepositoryId(), evt.getProfile().getId()
      );
      // Any failure is logged as a warning and swallowed, so the event handler never throws. If
      // adding the capability throws, regeneration is skipped.
      try {
        addYumGenerateMetadataCapability(evt.getRepositoryId());
        generateYumMetadata(evt.getRepositoryId());
      }
      catch (Exception e) {
        log.warn(
            "Could not enable yum metadata generation for staging repository {} created from profile {}",
            evt.getRepositoryId(), evt.getProfile().getId(), e
        );
      }
    }
  }

  /**
   * Builds the property map for the new capability: the closed repository's id, the aliases text
   * copied unparsed from this configuration, and deleteProcessing as the string "false".
   */
  private void addYumGenerateMetadataCapability(final String repositoryId)
      throws Exception
  {
    final Map<String, String> properties = Maps.newHashMap();
    properties.put("repository", repositoryId);
    properties.put("aliases", getConfig().getAliases());
    properties.put("deleteProcessing", String.valueOf(false));
    capabilityRegistry().add(GenerateMetadataCapabilityDescriptor.TYPE, true, null, properties);
  }

  /**
   * Only hosted yum repositories are regenerated. An unregistered id gives null, and any other
   * kind of yum repository is left untouched.
   */
  private void generateYumMetadata(final String repositoryId) {
    final Yum yum = yumRegistry().get(repositoryId);
    if (yum != null && yum instanceof YumHosted) {
      ((YumHosted) yum).regenerate();
    }
  }

}
