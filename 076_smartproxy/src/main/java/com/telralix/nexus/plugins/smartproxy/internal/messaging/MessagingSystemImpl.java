/*
 * Runs an embedded message broker for this node and hands out JMS connection factories and
 * destinations built around it. The constructor only parses the optional option strings. doStart
 * creates the broker through the factory, names it after the local node id, and retries once with
 * a wiped base directory. It then builds the local connection factory from the broker's VM
 * connector URI. Remote factories and SSL connectors take their key and trust managers from the
 * named key-store manager, and addSslConnector and getBrokerService depend on a completed start.
 * doStop and doReset clear both the factory and the broker.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.sisu.goodies.common.NameValue.decode;

import com.google.common.collect.Maps;
import com.telralix.nexus.plugins.smartproxy.internal.LocalNodeAccess;
import com.telralix.nexus.plugins.smartproxy.internal.Uris;
import com.telralix.nexus.plugins.smartproxy.internal.connection.jms.DestinationType;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.broker.ExtBrokerService;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.broker.ExtBrokerServiceFactory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManager;

/**
 * Default {@link MessagingSystem} implementation.
 *
 */
@Named
@Singleton
public class MessagingSystemImpl
    extends LifecycleSupport
    implements MessagingSystem
{
  /**
   * Prefix of the configuration keys injected into the constructor; each use closes the
   * placeholder with a suffix such as ".localConnectionOptions}".
   */
  @NonNls
  private static final String CPREFIX = "${smartproxy.messagingSystem";

  private static final String SSL = "ssl";

  /**
   * Default client-side SSL parameters.
   */
  private static final Map<String, String> SSL_CLIENT_DEFAULT_PARAMS;

  static {
    // Built once and wrapped read-only; resolveRemoteUri adds these parameters only to URIs whose
    // scheme is ssl.
    Map<String,String> params = Maps.newLinkedHashMap();
    params.put("verifyHostName", "false");
    SSL_CLIENT_DEFAULT_PARAMS = Collections.unmodifiableMap(params);
  }

  private final LocalNodeAccess localNode;

  private final CryptoHelper crypto;

  private final ExtBrokerServiceFactory brokerServiceFactory;

  private final KeyStoreManager keyStoreManager;

  private ExtBrokerService brokerService;

  /**
   * This field and remoteConnectionOptions stay null when the matching property is absent, and
   * that null is then passed to Uris.resolve as is.
   */
  private Map<String, String> localConnectionOptions;

  private Map<String, String> remoteConnectionOptions;

  /**
   * Local factory built by doStart; it is null before start and after doStop.
   */
  private ActiveMQConnectionFactory connectionFactory;

  @Inject
  public MessagingSystemImpl(
      final LocalNodeAccess localNode,
      final CryptoHelper crypto,
      final ExtBrokerServiceFactory brokerServiceFactory,
      final @Named("smartproxy") KeyStoreManager keyStoreManager,
      @Named(CPREFIX + ".localConnectionOptions}") final @Nullable String localConnectionOptions,
      @Named(CPREFIX + ".remoteConnectionOptions}") final @Nullable String remoteConnectionOptions)
      throws Exception
  {
    this.localNode = checkNotNull(localNode);
    this.keyStoreManager = checkNotNull(keyStoreManager);
    this.crypto = checkNotNull(crypto);
    this.brokerServiceFactory = checkNotNull(brokerServiceFactory);

    if (localConnectionOptions != null) {
      this.localConnectionOptions = parseConnectionOptions(localConnectionOptions);
      log.debug("Local connection options: {}", this.localConnectionOptions);
    }

    if (remoteConnectionOptions != null) {
      this.remoteConnectionOptions = parseConnectionOptions(remoteConnectionOptions);
      log.debug("Remote connection options: {}", this.remoteConnectionOptions);
    }
  }

  /**
   * Splits the string on commas or ampersands into name/value pairs, e.g. "a=1&b=2" gives a=1 and
   * b=2.
   */
  private Map<String, String> parseConnectionOptions(final String input) throws URISyntaxException {
    return decode(",|&", input, true);
  }

  @Override
  public ExtBrokerService getBrokerService() {
    // Null until doStart has run, and null again after doStop.
    return brokerService;
  }

  @Override
  public ConnectionFactory getLocalConnectionFactory() {
    // ensureStarted, from LifecycleSupport, checks that the component has started before the
    // factory is returned.
    ensureStarted();
    return connectionFactory;
  }

  @Override
  public TransportConnector addSslConnector(final URI uri) throws Exception {
    // Needs a started broker, because brokerService is dereferenced directly; each connector gets
    // the current key and trust managers and a new SecureRandom.
    return brokerService.addSslConnector(
        uri,
        keyStoreManager.getKeyManagers(),
        keyStoreManager.getTrustManagers(),
        crypto.createSecureRandom()
    );
  }

  private URI resolveRemoteUri(final URI uri) throws URISyntaxException {
    URI resolved = Uris.resolve(uri, remoteConnectionOptions);
    if (SSL.equals(uri.getScheme())) {
      resolved = Uris.resolve(resolved, SSL_CLIENT_DEFAULT_PARAMS);
    }
    return resolved;
  }

  private URI resolveLocalUri(final URI uri) throws URISyntaxException {
    return Uris.resolve(uri, localConnectionOptions);
  }

  @Override
  public ConnectionFactory createRemoteConnectionFactory(final URI uri, final String userName, final String password) throws Exception {
    // A new factory is created on each call and not cached; the SSL factory class is used whatever
    // the scheme, and it carries the credentials plus the shared key material.
    URI resolved = resolveRemoteUri(uri);

    log.debug("Creating remote connection factory for: {}", resolved);

    ActiveMQSslConnectionFactory connectionFactory = new ActiveMQSslConnectionFactory(resolved);
    connectionFactory.setUserName(userName);
    connectionFactory.setPassword(password);
    connectionFactory.setKeyAndTrustManagers(keyStoreManager.getKeyManagers(), keyStoreManager.getTrustManagers(), crypto.createSecureRandom());

    return connectionFactory;
  }

  /**
   * The broker name is set before each start call; the local factory is built only after start,
   * from the URI the started broker reports.
   */
  protected void doStart() throws Exception {
    brokerService = brokerServiceFactory.create();
    brokerService.setBrokerName(localNode.getId());

    try {
      brokerService.start();
    }
    catch (Exception e) {
      // retry once with a clean base directory
      log.warn("Unable to start broker service due to exception.", e);

      // Stops the failed broker before its directory is deleted; a failure on the second start is
      // not caught and propagates out of doStart.
      brokerService.stop();

      File baseDir = brokerServiceFactory.getBaseDir();
      log.warn("Deleting base directory {} and trying again.", baseDir);
      FileUtils.deleteDirectory(baseDir);

      // A fresh broker instance is created rather than restarting the failed one.
      brokerService = brokerServiceFactory.create();
      brokerService.setBrokerName(localNode.getId());
      brokerService.start();
    }

    if (log.isDebugEnabled()) {
      log.debug("Broker ID: {}", brokerService.getBroker().getBrokerId());
    }

    // resolve the VM connector URI and use it to build the connection-factory for local use
    URI localUri = resolveLocalUri(brokerService.getVmConnectorURI());
    log.debug("Local connector URI: {}", localUri);
    connectionFactory = new ActiveMQConnectionFactory(localUri);
  }

  protected void doStop() throws Exception {
    // The factory is cleared first; the broker is stopped only if a start got far enough to create
    // it.
    connectionFactory = null;
    if (brokerService != null) {
      brokerService.stop();
      brokerService = null;
    }
  }

  @Override
  protected boolean isResettable() {
    return true;
  }

  @Override
  protected void doReset() throws Exception {
    // Reset reuses stop, so a reset component holds no broker or factory until it is started
    // again.
    doStop();
  }

  @Override
  public Destination getDestination(final DestinationType type, final String name) throws Exception {
    checkNotNull(type);
    checkNotNull(name);

    // QUEUE yields an ActiveMQQueue and TOPIC an ActiveMQTopic with the given name; the name is
    // only checked for null.
    switch (type) {
      case QUEUE:
        return new ActiveMQQueue(name);
      case TOPIC:
        return new ActiveMQTopic(name);
    }
    throw new Error();
  }

  @Override
  public <T extends Destination> T getDestination(final Class<T> type, final String name) throws Exception {
    // Maps the class to a DestinationType and casts the result unchecked, so T must match the kind
    // that forValue picks.
    return (T) getDestination(DestinationType.forValue(type), name);
  }
}
