/*
 * Registers the SAML UI plugin under the id nexus-saml-plugin, with no stylesheet, the NX.saml
 * namespace and NX.saml.app.PluginConfig as its config class.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@Priority(Integer.MAX_VALUE - 300)
@Order(Ordered.HIGHEST_PRECEDENCE + 300)
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  @Inject
  public UiPluginDescriptorImpl() {
    // The id is handed to the support class, which uses it to identify this plugin's bundle.
    super("nexus-saml-plugin");
    setHasStyle(false);
    setNamespace("NX.saml");
    setConfigClassName("NX.saml.app.PluginConfig");
  }
}
