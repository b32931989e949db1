/*
 * Keeps the Crowd configuration as a single capability in the registry and builds Crowd REST
 * clients from it. configure writes the capability, drops the cached client and posts a change
 * event; client() reads the configuration back through the capability, then builds and caches a
 * client on first use. Enabled state follows the capability, while realm activation goes straight
 * to RealmManager. configure and client() are synchronized on this object, so a cache drop cannot
 * interleave with a rebuild.
 */
package com.telralix.nexus.crowd.internal;

import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;
import com.telralix.nexus.crowd.CrowdConfiguration;
import com.telralix.nexus.crowd.internal.capability.CrowdCapability;
import com.telralix.nexus.crowd.internal.capability.CrowdCapabilityDescriptor;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import javax.annotation.Nullable;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Default {@link Crowd} implementation.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class CrowdImpl
    extends StateGuardLifecycleSupport
    implements Crowd
{
  private final EventManager eventManager;
  private final CapabilityRegistry capabilityRegistry;
  private final RestCrowdClientFactory clientFactory;
  private final RealmManager realmManager;
  /**
   * Cached client; null until client() first builds one, and null again after configure.
   * setEnabled does not clear it.
   */
  private CrowdClient client;

  @Inject
  public CrowdImpl(
      final EventManager eventManager,
      @Lazy final RealmManager realmManager,
      final CapabilityRegistry capabilityRegistry)
  {
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.realmManager = Preconditions.checkNotNull(realmManager);
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    this.clientFactory = new RestCrowdClientFactory();
  }

  @Override
  public synchronized Crowd configure(final CrowdConfiguration configuration) {

    CapabilityReference ref = capabilityReference();
    if (ref != null) {
      // An existing capability keeps its id, enabled flag and notes and gets only new properties;
      // otherwise a new one is added, enabled, with no notes. Either way the stored map holds the
      // password's secret id, as produced by asMap.
      capabilityRegistry.update(ref.context().id(), ref.context().isEnabled(), ref.context().notes(), configuration.asMap());
    }
    else {
      capabilityRegistry.add(CrowdCapabilityDescriptor.TYPE, true, null, configuration.asMap());
    }

    // drop cached client
    client = null;

    // notify observers
    eventManager.post(new CrowdConfigurationChangedEvent(configuration));
    return this;
  }

  @Override
  public CrowdConfiguration configuration() {
    CapabilityReference ref = capabilityReference();
    if (ref != null) {
      CrowdCapability capability = ref.capabilityAs(CrowdCapability.class);
      return capability.getConfig();
    }
    return null;
  }

  @Override
  public synchronized CrowdClient client() {
    // The configuration comes from the capability, not from whatever was last passed to configure.
    // Each failed check returns a proxy that throws, so callers get a cause instead of a null.
    CrowdConfiguration configuration = configuration();

    if (configuration == null) {
      return createInoperableClient(new IllegalStateException("Crowd not configured"));
    }

    if (!isEnabled()) {
      return createInoperableClient(new IllegalStateException("Crowd not enabled"));
    }

    if (client == null) {
      // Built once from the configuration at this moment and reused until configure clears it.
      client = client(configuration);
    }
    return client;
  }

  @Override
  public CrowdClient client(final CrowdConfiguration configuration) {
    // Builds a fresh client on every call without touching the cache; getCrowdClientProperties
    // decrypts the password here.
    ClientProperties clientProperties = CrowdClientProperties.newInstanceFromProperties(configuration.getCrowdClientProperties());
    log.debug("Creating a new Crowd client using configuration: {}", configuration);

    return clientFactory.newInstance(clientProperties);
  }

  @Override
  public boolean isEnabled() {
    CapabilityReference ref = capabilityReference();
    if (ref == null) {
      return false;
    }
    // Uses the capability's active state rather than its enabled flag, and no capability means
    // disabled.
    return ref.context().isActive();
  }

  @Override
  public void setEnabled(final boolean enable) {

    log.debug("Enabled: {}", enable);

    CapabilityReference ref = capabilityReference();

    if (enable) {
      // Enabling needs an existing capability and throws IllegalStateException otherwise;
      // disabling when there is none is a no-op.
      Preconditions.checkState(ref != null, "Crowd capability was not yet configured");
      capabilityRegistry.enable(ref.context().id());
    }
    else if (ref != null) {
      capabilityRegistry.disable(ref.context().id());
    }
  }

  @Override
  public boolean isRealmActive() {
    return realmManager.isRealmEnabled(CrowdConstants.CROWD_REALM_NAME);
  }

  @Override
  public void setRealmActive(final boolean enabled) {
    realmManager.enableRealm(CrowdConstants.CROWD_REALM_NAME, enabled);
  }

  @Nullable
  private CapabilityReference capabilityReference() {
    Collection<? extends CapabilityReference> refs = capabilityRegistry.get(
        CapabilityReferenceFilterBuilder.capabilities()
            .withType(CrowdCapabilityDescriptor.TYPE));
    if (refs.isEmpty()) {
      return null;
    }
    // If several capabilities of this type exist, the first one the registry returns is used.
    return refs.iterator().next();
  }

  private static CrowdClient createInoperableClient(final Throwable cause) {
    // don't return null as that will expose to an NPE, instead we can fail outward calls with a cause if we don't have a client
    return (CrowdClient) Proxy.newProxyInstance(CrowdImpl.class.getClassLoader(),
        new Class[]{CrowdClient.class},
        new InvocationHandler() {
          @Override
          public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            throw cause;
          }
        });
  }
}
