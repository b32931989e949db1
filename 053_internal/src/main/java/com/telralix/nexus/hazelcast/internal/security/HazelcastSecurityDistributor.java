/*
 * Relays three kinds of security events between cluster nodes over one Hazelcast string topic.
 * Events posted locally arrive through the @Subscribe handlers, and maybePublish turns each one
 * into a text message and publishes it. onMessage takes messages from other members, rebuilds the
 * event and posts it to the local EventManager inside runAsRemote. doStartCluster assigns the
 * topic field and the listener id, which doStopCluster and maybePublish then use.
 */
package com.telralix.nexus.hazelcast.internal.security;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.telralix.nexus.hazelcast.internal.HazelcastDistributorSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.security.UserPrincipalsExpired;
import org.sonatype.nexus.security.authc.UserPasswordChanged;
import org.sonatype.nexus.security.authz.AuthorizationConfigurationChanged;

/**
 * Distributes security events around the cluster.
 */
@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class HazelcastSecurityDistributor
    extends HazelcastDistributorSupport
    implements EventAware, MessageListener<String>
{
  /**
   * Every node joins the same topic by this name, so a message published on one node reaches all
   * the others.
   */
  static final String TOPIC_NAME = "nexus:security";

  /**
   * These tags must equal the simple class names of the events, because maybePublish writes
   * getSimpleName() and onMessage switches on these constants.
   */
  static final String AUTHZ_CONFIG_CHANGED = "AuthorizationConfigurationChanged";
  static final String PRINCIPALS_EXPIRED = "UserPrincipalsExpired";
  static final String PASSWORD_CHANGED = "UserPasswordChanged";

  static final String ID_SEPARATOR = ":";

  private final Provider<HazelcastInstance> hazelcastProvider;

  private final EventManager eventManager;

  private ITopic<String> topic;

  private String messageListenerId;

  @Inject
  public HazelcastSecurityDistributor(
      final NodeAccess nodeAccess,
      final Provider<HazelcastInstance> hazelcastProvider,
      final EventManager eventManager)
  {
    super(nodeAccess);
    this.hazelcastProvider = Preconditions.checkNotNull(hazelcastProvider);
    this.eventManager = Preconditions.checkNotNull(eventManager);
  }

  @Override
  protected void doStartCluster() throws Exception {
    topic = hazelcastProvider.get().getTopic(TOPIC_NAME);
    // The returned id is kept so doStopCluster can remove exactly this listener.
    messageListenerId = topic.addMessageListener(this);
  }

  @Override
  protected void doStopCluster() throws Exception {
    topic.removeMessageListener(messageListenerId);
  }

  @Subscribe
  public void on(final AuthorizationConfigurationChanged event) {
    maybePublish(event);
  }

  @Subscribe
  public void on(final UserPrincipalsExpired event) {
    // Two ids give a three-part message, the count that onMessage checks for this event.
    maybePublish(event, event.getUserId(), event.getSource());
  }

  @Subscribe
  public void on(final UserPasswordChanged event) {
    maybePublish(event, event.getUserId());
  }

  @Override
  public void onMessage(final Message<String> message) {
    // The topic also delivers to the publishing member, so a node skips its own messages instead
    // of posting its events a second time.
    if (!message.getPublishingMember().localMember()) {
      String msg = message.getMessageObject();
      log.debug("Receiving {} from remote node {}", msg, message.getPublishingMember());

      // keep trailing empty parts, they stand for null ids
      String[] parts = msg.split(ID_SEPARATOR, -1);

      // The post runs inside runAsRemote, and maybePublish publishes only when isRunningAsRemote()
      // is false.
      runAsRemote(() -> {
        // Each matching case returns from the lambda, so the warning at the end is logged only for
        // an unknown tag.
        switch (parts[0]) {

          case AUTHZ_CONFIG_CHANGED:
            eventManager.post(new AuthorizationConfigurationChanged());
            return;

          case PRINCIPALS_EXPIRED:
            // For example, user "bob" with a null source is sent as "UserPrincipalsExpired:Ym9i:",
            // which splits into three parts; the last one decodes back to null.
            if (parts.length == 3) {
              eventManager.post(new UserPrincipalsExpired(
                  decodeId(parts[1]),
                  decodeId(parts[2])
              ));
            }
            else {
              log.warn("Cannot distribute malformed event {}", msg);
            }
            return;

          case PASSWORD_CHANGED:
            if (parts.length == 2) {
              eventManager.post(new UserPasswordChanged(
                  decodeId(parts[1])
              ));
            }
            else {
              log.warn("Cannot distribute malformed event {}", msg);
            }
            return;

        }
        log.warn("Cannot distribute unknown security event {}", msg);
      });
    }
  }

  /**
   * The message is the event's simple class name followed by one colon-separated encoded part per
   * id. Base64 never contains a colon, so an id that holds one cannot shift the split in
   * onMessage.
   */
  private void maybePublish(final Object event, final String... ids) {
    if (isClustered() && !isRunningAsRemote()) {
      log.debug("Distributing {} to other nodes of cluster", event);
      StringBuilder msg = new StringBuilder(event.getClass().getSimpleName());
      for (String id : ids) {
        msg.append(ID_SEPARATOR).append(encodeId(id));
      }
      topic.publish(msg.toString());
    }
  }

  /**
   * Encode the given {@code id} to a base 64 string that is safe for publishing.
   */
  static String encodeId(final String id) {
    // A null id becomes an empty part, and decodeId maps an empty part back to null.
    return id != null ? Strings2.encodeBase64(id) : "";
  }

  /**
   * Decode the given {@code encodedId} to a regular string.
   */
  static String decodeId(final String encodedId) {
    return !encodedId.isEmpty() ? Strings2.decodeBase64(encodedId) : null;
  }
}
