/*
 * Registers the browser UI plugin for OAuth2 under the NX.oauth2 namespace, with
 * NX.oauth2.app.PluginConfig as its config class and no stylesheet.
 */
package com.telralix.nexus.oauth2.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Singleton
@Priority(Integer.MAX_VALUE - 300)
@Order(Integer.MIN_VALUE + 300)
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  @Inject
  public UiPluginDescriptorImpl() {
    super("nexus-oauth2-plugin");

    setHasStyle(false);
    setNamespace("NX.oauth2");
    setConfigClassName("NX.oauth2.app.PluginConfig");
  }
}
