/*
 * Adds a broker transport connector while the capability is active and removes it on passivation,
 * and can also advertise the connector's address through the handshake server. Activation needs an
 * active messaging capability, and the capability is passivated during updates, so onActivate and
 * onPassivate bracket each configuration change. onActivate sets listenUri and advertiseUri, which
 * the getters and the status view read; onPassivate stops advertising, clears both fields and
 * takes the connector off the broker.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.internal.Uris;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeServer;

import java.net.URI;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.util.ServiceStopper;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

/**
 * Connector {@link Capability}.
 *
 */
@Named(ConnectorCapabilityDescriptor.TYPE_ID)
public class ConnectorCapability
    extends CapabilitySupport<ConnectorCapabilityConfiguration>
{
  private final MessagingSystem messaging;

  private final HandshakeServer handshakeServer;

  /**
   * Assigned in onActivate and read by onPassivate, stop and renderStatus.
   */
  private TransportConnector connector;

  /**
   * Holds only the scheme, host and port of the connector's connect URI; null while passive.
   */
  private URI listenUri;

  private URI advertiseUri;

  @Inject
  public ConnectorCapability(final MessagingSystem messaging, final HandshakeServer handshakeServer) {
    this.messaging = Preconditions.checkNotNull(messaging);
    this.handshakeServer = Preconditions.checkNotNull(handshakeServer);
  }

  @Override
  protected ConnectorCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new ConnectorCapabilityConfiguration(properties);
  }

  public URI getListenUri() {
    return listenUri;
  }

  public URI getAdvertiseUri() {
    return advertiseUri;
  }

  @Override
  protected void onActivate(final ConnectorCapabilityConfiguration config) throws Exception {
    URI uri = config.getUri();
    log.debug("Adding connector for URI: {}", uri);
    // The listen URI is taken from the connector the broker returns rather than from the
    // configured URI, so it reflects what the broker reports.
    this.connector = messaging.getBrokerService().addConnector(uri);

    // Determine the connector URI to use for listening
    URI connectUri = connector.getConnectUri();

    // Track the listen URI, just in case the listen URI != configured URI
    listenUri = Uris.create(connectUri.getScheme(), connectUri.getHost(), connectUri.getPort());
    // listenUri is built from only the scheme, host and port, so any path or query on the connect
    // URI is not carried over.
    log.info("Listen URI: {}", listenUri);

    if (config.isAdvertise()) {
      advertiseUri = config.getAdvertiseUri();
      // If advertising is on but no advertise URI is configured, clients are offered the listen
      // URI instead.
      if (advertiseUri == null) {
        advertiseUri = listenUri;
      }
      log.info("Advertise URI: {}", advertiseUri);

      // Advertise the URI to clients via the handshake server
      handshakeServer.addAdvertisedUri(advertiseUri);
    }
  }

  @Override
  protected void onPassivate(final ConnectorCapabilityConfiguration config) throws Exception {
    // If we're advertising, stop advertising the URI to clients
    if (config.isAdvertise()) {
      // Uses the advertiseUri set during activation, so this must run before the fields are
      // cleared below.
      handshakeServer.removeAdvertisedUri(advertiseUri);
    }

    listenUri = null;
    advertiseUri = null;

    // Covers the case where activation never assigned a connector.
    if (connector != null) {
      messaging.getBrokerService().removeConnector(connector);
    }
  }

  /**
   * Stops the connector, if there is one.
   */
  public void stop() throws Exception {
    // ServiceStopper collects failures while stopping, and throwFirstException rethrows the first
    // one, so a failed stop still reaches the caller.
    if (connector != null) {
      log.debug("Stopping");
      ServiceStopper stopper = new ServiceStopper();
      stopper.stop(connector);
      stopper.throwFirstException();
    }
  }

  @Override
  public Condition activationCondition() {
    return conditions().logical().and(
        conditions().capabilities().capabilityOfTypeActive(MessagingCapabilityDescriptor.TYPE),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  private interface Messages
      extends MessageBundle
  {
    @MessageBundle.DefaultMessage("%s")
    String description(URI uri);
  }

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  protected String renderDescription() throws Exception {
    // The description is the configured URI, so it is available even while the capability is
    // passive.
    return messages.description(getConfig().getUri());
  }

  @Override
  protected String renderStatus() throws Exception {
    // A passive capability shows no status, because its URI fields are cleared at that point.
    if (!context().isActive()) {
      return null;
    }

    return render("smartproxy.messaging.connector-status.vm", new TemplateParameters()
        .set("listenUri", listenUri)
        .set("advertiseUri", advertiseUri)
        .set("connector", connector)
    );
  }
}
