/*
 * Ties one repository's event subscription to the capability lifecycle. On activation, the
 * configuration built from the stored properties goes to the injected EventSubscriber, and the
 * event feed recorder is switched for the same repository. On passivation, the returned
 * subscription is cancelled and the feed is forced off. Activation needs four conditions at once:
 * an active messaging capability, a repository that is in service, a repository that is not
 * blocked, and no update in progress. Validity only needs the repository to exist. The
 * repository's display name drives both the description and the tag, and status is rendered from a
 * template through StatusHelper, which wraps the repository's connection monitor.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.event.EventSubscriber;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedRecorder;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionManager;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionMonitor;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.MessagingCapabilityDescriptor;

import java.net.URI;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.support.condition.RepositoryConditions;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;
import org.sonatype.sisu.goodies.template.TemplateThrowableAdapter;

@Named(SubscribeCapabilityDescriptor.TYPE_ID)
public class SubscribeCapability
    extends CapabilitySupport<SubscribeCapabilityConfiguration>
    implements Taggable
{
  private static final Messages messages = I18N.create(Messages.class);

  private final EventSubscriber subscriber;

  private final ConnectionManager connectionManager;

  private final EventFeedRecorder eventFeedRecorder;

  private final RepositoryRegistry repositoryRegistry;

  /**
   * Non-null only between onActivate and onPassivate; onPassivate dereferences it, so it relies on
   * a prior successful activation.
   */
  private EventSubscriber.Subscription subscription;

  @Inject
  public SubscribeCapability(final EventSubscriber subscriber,
                             final ConnectionManager connectionManager,
                             final EventFeedRecorder eventFeedRecorder,
                             final RepositoryRegistry repositoryRegistry)
  {
    this.subscriber = Preconditions.checkNotNull(subscriber);
    this.connectionManager = Preconditions.checkNotNull(connectionManager);
    this.eventFeedRecorder = Preconditions.checkNotNull(eventFeedRecorder);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
  }

  @Override
  protected SubscribeCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new SubscribeCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final SubscribeCapabilityConfiguration config) throws Exception {
    // Subscribing comes before the feed switch, so if subscribe throws, the feed setting for the
    // repository is left untouched.
    subscription = subscriber.subscribe(config);
    log.debug("Subscription: {}", subscription);

    // The flag is passed through as is, so a configuration with feedEnabled false actively
    // disables a feed left on earlier rather than just skipping the call.
    eventFeedRecorder.enable(config.getRepositoryId(), config.isFeedEnabled());
  }

  @Override
  protected void onPassivate(final SubscribeCapabilityConfiguration config) throws Exception {
    // Clearing the field after cancelling drops the handle to the dead subscription, so a later
    // activation stores a fresh one.
    subscription.cancel();
    subscription = null;

    // the feed stays disabled while the capability is passive
    eventFeedRecorder.enable(config.getRepositoryId(), false);
  }

  @Override
  public Condition activationCondition() {
    // The repository id is supplied through RepositoryId callbacks rather than captured once, so
    // the conditions follow the current configuration after edits.
    return conditions().logical().and(

        // Require messaging capability active
        conditions().capabilities().capabilityOfTypeActive(MessagingCapabilityDescriptor.TYPE),

        // Repository should be in service
        conditions().repository().repositoryIsInService(
            new RepositoryConditions.RepositoryId()
            {
              @Override
              public String get() {
                // Yields null while no configuration has been set yet, instead of calling
                // getConfig too early.
                return isConfigured() ? getConfig().getRepositoryId() : null;
              }
            }
        ),

        // Repository should not be blocked
        conditions().repository().repositoryIsNotBlocked(
            new RepositoryConditions.RepositoryId()
            {
              @Override
              public String get() {
                return isConfigured() ? getConfig().getRepositoryId() : null;
              }
            }
        ),

        // Also passivate during update
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  public Condition validityCondition() {
    return conditions().repository().repositoryExists(
        new RepositoryConditions.RepositoryId()
        {
          @Override
          public String get() {
            return isConfigured() ? getConfig().getRepositoryId() : null;
          }
        }
    );
  }

  @Override
  protected String renderDescription() {
    try {
      // Shows the repository's display name when the registry knows the id; the bundle's default
      // pattern "%s" returns the argument unchanged.
      return messages.description(
          repositoryRegistry.getRepository(getConfig().getRepositoryId()).getName()
      );
    }
    catch (NoSuchRepositoryException e) {
      // An unknown repository id falls back to the raw id, so the description and tag still render
      // for a stale configuration.
      return messages.description(getConfig().getRepositoryId());
    }
  }

  /**
   * Read-only view over a ConnectionMonitor for the status template. The private constructor means
   * only renderStatus creates it. Every handshake-derived getter returns null when hasHandshake is
   * false.
   */
  public static class StatusHelper
      extends ComponentSupport
  {
    private final ConnectionMonitor monitor;

    private StatusHelper(final ConnectionMonitor monitor) {
      this.monitor = monitor;
    }

    /**
     * An IllegalStateException from the monitor is treated the same as no handshake, so the
     * template never sees that exception.
     */
    public boolean hasHandshake() {
      try {
        return monitor.getHandshake() != null;
      }
      catch (IllegalStateException e) {
        return false;
      }
    }

    public boolean hasShareConnection() {
      try {
        return monitor.getSharedConnection() != null;
      }
      catch (IllegalStateException e) {
        return false;
      }
    }

    public String getMonitorState() {
      return monitor.getState().toString();
    }

    public String getHandshakeStatus() {
      return hasHandshake() ? monitor.getHandshake().getStatus().toString() : null;
    }

    public String getRemoteNodeId() {
      return hasHandshake() ? monitor.getHandshake().getNode() : null;
    }

    public String getRemoteRepositoryId() {
      return hasHandshake() ? monitor.getHandshake().getRepository() : null;
    }

    public TemplateThrowableAdapter getHandshakeFailure() {
      // Yields an adapter only when a handshake exists and carries a failure; otherwise null.
      if (hasHandshake() && monitor.getHandshake().getFailure() != null) {
        return new TemplateThrowableAdapter(monitor.getHandshake().getFailure());
      }
      return null;
    }

    public Certificate getRemoteCertificate() {
      return hasHandshake() ? monitor.getHandshake().getCertificate() : null;
    }

    public String getRemoteCertificatePem() {
      return hasHandshake() ? monitor.getHandshake().getCertificatePem() : null;
    }

    public String getRemoteCertificateFingerprint() {
      return hasHandshake() ? monitor.getHandshake().getCertificateFingerprint() : null;
    }

    public URI getRemoteConnectionUri() {
      return hasHandshake() ? monitor.getHandshake().getUri() : null;
    }

    public TemplateThrowableAdapter getSharedConnectionFailure() {
      // Unlike the handshake getters, this does not check hasHandshake, so a failure can be
      // reported even when no handshake or shared connection exists.
      Throwable cause = monitor.getLastConnectionFailure();
      if (cause != null) {
        return new TemplateThrowableAdapter(cause);
      }
      return null;
    }

    public String getSharedConnectionDetail() {
      // hasShareConnection swallows its own exception, but the second getSharedConnection call can
      // still throw; that case also yields null.
      try {
        return hasShareConnection() ? monitor.getSharedConnection().getConnection().toString() : null;
      }
      catch (IllegalStateException ignore) {
        // ignore
      }
      return null;
    }
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("%s")
    String description(final String repository);
  }

  @Override
  protected String renderStatus() throws Exception {
    // An inactive capability has no subscription, so no status is rendered at all.
    if (!context().isActive()) {
      return null;
    }

    // The monitor is looked up by the configured repository id each time status is rendered.
    ConnectionMonitor monitor = connectionManager.getMonitor(getConfig().getRepositoryId());

    return render("smartproxy.event.subscribe-status.vm",
        new TemplateParameters().set("helper", new StatusHelper(monitor))
    );
  }

  @Override
  public Set<Tag> getTags() {
    // The tag uses the same text as the description, so it carries the repository name or, failing
    // that, its id.
    return Tag.tags(Tag.repositoryTag(renderDescription()));
  }
}
