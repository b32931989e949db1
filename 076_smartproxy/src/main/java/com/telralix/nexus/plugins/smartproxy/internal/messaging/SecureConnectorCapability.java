/*
 * Capability that, while active, opens an SSL connector on the shared broker and advertises it to
 * the handshake server. onActivate builds an ssl URI from the configured address and port plus the
 * transport options, then adds the connector. It rejects the connector unless it requires client
 * authentication, and records the listen and advertise URIs. onPassivate withdraws the
 * advertisement and removes the connector. The capability activates only while a messaging
 * capability is active, and the shutdown inspector calls stop separately.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.internal.Uris;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeServer;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.transport.tcp.SslTransportServer;
import org.apache.activemq.util.ServiceStopper;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.common.NameValue;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

@Named("smartproxy.messaging.secure-connector")
public class SecureConnectorCapability
    extends CapabilitySupport<SecureConnectorCapabilityConfiguration>
{
  @NonNls
  private static final String CPREFIX = "${smartproxy.secureConnectorCapability";

  private static final Messages messages = I18N.create(Messages.class);

  private final MessagingSystem messaging;

  private final HandshakeServer handshakeServer;

  @NonNls
  private Map<String,Object> transportOptions;

  private TransportConnector connector;

  private URI listenUri;

  private URI advertiseUri;

  @Inject
  public SecureConnectorCapability(
      final MessagingSystem messaging,
      final HandshakeServer handshakeServer,
      @Named(CPREFIX + ".transportOptions}") final @Nullable String transportOptions)
  {
    this.messaging = checkNotNull(messaging);
    this.handshakeServer = checkNotNull(handshakeServer);

    // needClientAuth is put after the configured options, so any configured value for it is
    // replaced; e.g. "a=1&needClientAuth=false" ends with needClientAuth set to TRUE.
    this.transportOptions = Maps.newHashMap();
    if (transportOptions != null) {
      this.transportOptions.putAll(NameValue.decode(",|&", transportOptions, true));
    }
    this.transportOptions.put("needClientAuth", NameValue.TRUE);

    log.debug("Transport options: {}", this.transportOptions);
  }

  public URI getListenUri() {
    return listenUri;
  }

  public URI getAdvertiseUri() {
    return advertiseUri;
  }

  @Override
  protected SecureConnectorCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new SecureConnectorCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final SecureConnectorCapabilityConfiguration config) throws Exception {
    final int port = config.getPort();
    final String address = config.getAddress();

    URI uri = Uris.create(Uris.create("ssl", address, port), transportOptions);

    log.debug("Adding secure connector for URI: {}", uri);

    TransportConnector connector = messaging.addSslConnector(uri);
    // The cast relies on an ssl connector producing an SslTransportServer.
    SslTransportServer server = (SslTransportServer) connector.getServer();

    // refuse a connector that does not require client authentication
    if (!server.getNeedClientAuth()) {
      messaging.getBrokerService().removeConnector(connector);
      throw new IllegalStateException("Transport not configured w/needClientAuth");
    }

    this.connector = connector;

    // Only scheme, host and port are kept, so the transport options do not appear in the listen
    // URI.
    URI connectUri = connector.getConnectUri();
    this.listenUri = Uris.create(connectUri.getScheme(), connectUri.getHost(), connectUri.getPort());
    log.info("Listen URI: {}", listenUri);

    // A configured advertise URI wins; otherwise clients are given the listen URI.
    this.advertiseUri = config.getAdvertiseUri();
    if (advertiseUri == null) {
      advertiseUri = listenUri;
    }
    log.info("Advertise URI: {}", advertiseUri);

    handshakeServer.addAdvertisedUri(advertiseUri);
  }

  @Override
  protected void onPassivate(final SecureConnectorCapabilityConfiguration config) throws Exception {
    // Uses the advertise URI recorded at activation, so this call has to run before the field is
    // cleared.
    handshakeServer.removeAdvertisedUri(advertiseUri);

    listenUri = null;
    advertiseUri = null;

    if (connector != null) {
      messaging.getBrokerService().removeConnector(connector);
    }
  }

  /**
   * Stops the connector through ServiceStopper, which collects stop failures, then rethrows the
   * first one; does nothing if no connector was ever recorded.
   */
  public void stop() throws Exception {
    if (connector != null) {
      log.debug("Stopping");

      ServiceStopper stopper = new ServiceStopper();
      stopper.stop(connector);
      stopper.throwFirstException();
    }
  }

  @Override
  public Condition activationCondition() {
    // Both conditions must hold: a messaging capability must be active, and this capability is
    // passivated while its configuration is updated.
    return conditions()
        .logical().and(
            conditions().capabilities().capabilityOfTypeActive(MessagingCapabilityDescriptor.TYPE),
            conditions().capabilities().passivateCapabilityDuringUpdate()
        );
  }

  @Override
  protected String renderDescription() throws Exception {
    return messages.description(getConfig().getAddress(), getConfig().getPort());
  }

  @Override
  protected String renderStatus() throws Exception {
    // only report status while active
    if (!context().isActive()) {
      return null;
    }
    return render("smartproxy.messaging.secure-connector-status.vm", new TemplateParameters()
        .set("listenUri", listenUri)
        .set("advertiseUri", advertiseUri)
        .set("connector", connector)
    );
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("ssl://%s:%s")
    String description(String address, int port);
  }
}
