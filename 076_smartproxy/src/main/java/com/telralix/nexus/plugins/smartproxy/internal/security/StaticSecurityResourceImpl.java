/*
 * Binds, only under the StaticSecurityResource type, a static security resource that the support
 * base class builds from the injected Smart Proxy plugin.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import com.telralix.nexus.plugins.smartproxy.SmartProxyPlugin;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.StaticSecurityResourceSupport;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Named
@Singleton
@Typed(StaticSecurityResource.class)
public class StaticSecurityResourceImpl
    extends StaticSecurityResourceSupport
{
  @Inject
  public StaticSecurityResourceImpl(final SmartProxyPlugin plugin) {
    super(plugin);
  }
}
