/*
 * Publishes the IDs of the configured security realms as an absolute-named Dropwizard gauge for
 * analytics collection. The bean is a lazily created singleton. It holds only the injected realm
 * manager, and each gauge read asks that manager again rather than keeping its own copy.
 */
package com.telralix.analytics.internal.realms;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;

import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
@Lazy
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SecurityRealmAnalytics implements AnalyticsMarker
{
  private final RealmManager realmManager;

  @Autowired
  public SecurityRealmAnalytics(final RealmManager realmManager) {
    // Fails at construction with a NullPointerException when no realm manager is supplied, so the
    // gauge cannot later read through a null field.
    this.realmManager = Preconditions.checkNotNull(realmManager);
  }

  @Gauge(name = "nexus.analytics.security_realms", absolute = true)
  public List<String> getActiveRealms() {
    return realmManager.getConfiguredRealmIds(true);
  }
}
