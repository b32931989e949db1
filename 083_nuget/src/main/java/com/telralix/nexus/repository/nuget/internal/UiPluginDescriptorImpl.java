/*
 * Registers the nuget UI plugin under nexus-repository-nuget, naming namespace NX.nuget and config
 * class NX.nuget.app.PluginConfig and declaring no stylesheet.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.annotation.Priority;

import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * UI plugin.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Priority(Integer.MAX_VALUE - 300)
@Order(Integer.MIN_VALUE + 300)
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  @Autowired
  public UiPluginDescriptorImpl() {
    super("nexus-repository-nuget");

    // With the style flag off, the plugin is described as having no stylesheet of its own.
    setHasStyle(false);
    setNamespace("NX.nuget");
    setConfigClassName("NX.nuget.app.PluginConfig");
  }
}
