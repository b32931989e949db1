package com.telralix.nexus.proximanova.internal;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Descriptor for the {@code "nexus-proximanova-plugin"} Rapture plugin.
 *
 * <p>The plugin contributes a stylesheet ({@code hasStyle=true}) and no script ({@code hasScript=false}).</p>
 */
@Singleton
@Component
@Priority(Integer.MAX_VALUE)
@Order(Integer.MIN_VALUE)
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  /**
   * The injector builds this through the no-argument constructor, so the plugin name and flags are
   * fixed here, not supplied by the container.
   */
  @Inject
  public UiPluginDescriptorImpl() {
    // This name must stay in step with the plugin named in the class comment.
    super("nexus-proximanova-plugin");
    setHasStyle(true);
    setHasScript(false);
  }
}
