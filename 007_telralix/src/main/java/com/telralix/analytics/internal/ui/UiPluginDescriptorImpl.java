/*
 * Describes the analytics UI plugin to the Rapture UI. It registers a fixed plugin id, the
 * NX.analytics namespace and its config class, and declares no stylesheet. The bean exists only in
 * the listed editions, and only while nexus.analytics.enabled is "true" or unset.
 */
package com.telralix.analytics.internal.ui;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  @Autowired
  public UiPluginDescriptorImpl() {
    super("nexus-analytics-plugin");
    setNamespace("NX.analytics");
    setHasStyle(false);
    setConfigClassName("NX.analytics.app.PluginConfig");
  }
}
