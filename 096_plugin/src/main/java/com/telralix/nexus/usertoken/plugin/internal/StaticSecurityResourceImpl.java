/*
 * Publishes the plugin's static security resource as a singleton that is bound only as
 * StaticSecurityResource. Everything except the constructor is inherited from the support base
 * class.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.StaticSecurityResourceSupport;
import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.realms.tools.StaticSecurityResource;

/**
 * Provides {@link StaticSecurityResource}.
 *
 */
@Named
@Singleton
@Typed(StaticSecurityResource.class)
public class StaticSecurityResourceImpl
    extends StaticSecurityResourceSupport
{
  @Inject
  public StaticSecurityResourceImpl(final UserTokenPlugin plugin) {
    // The injected plugin is the only input the base class receives here.
    super(plugin);
  }
}
