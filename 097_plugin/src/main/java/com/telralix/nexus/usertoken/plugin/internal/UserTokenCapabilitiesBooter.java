/*
 * At boot, adds a capability of the user token type with enabled false, no notes, and the
 * properties of a configuration built from an empty map. With the constructor's defaults, those
 * properties are protectContent=false and expirationEnabled=false, with no expirationDays key
 * because the days stay null.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;

import org.sonatype.nexus.capability.CapabilityBooterSupport;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Adds the (disabled) "usertoken" capability holding the user token settings when there is none.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenCapabilitiesBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry registry) {
    maybeAddCapability(registry, UserTokenCapabilityDescriptor.TYPE, false, null,
        new UserTokenCapabilityConfiguration(Map.of()).asMap());
  }
}
