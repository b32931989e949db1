/*
 * Broker service that always starts with an ExtPolicyMap as its destination policy and lets
 * connectors be added or removed while it runs. Memory, temp and store limits can be set from
 * ByteSize values, including from a script, and each setter writes straight into the broker's
 * system usage.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import com.google.common.base.Preconditions;

import javax.inject.Named;

import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.usage.MemoryUsage;
import org.apache.activemq.usage.StoreUsage;
import org.apache.activemq.usage.TempUsage;
import org.apache.activemq.util.ServiceStopper;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.sisu.goodies.common.ByteSize;
import org.sonatype.sisu.goodies.common.ScriptAccessible;

/**
 * {@link BrokerService} extensions.
 */
@Named
public class ExtBrokerService
    extends SslBrokerService
{
  @NonNls
  private static final Logger log = LoggerFactory.getLogger(ExtBrokerService.class);

  public ExtBrokerService() {
    // Installed at construction so the cast in getDestinationPolicy holds. Replacing the policy
    // later with a plain PolicyMap would make that cast fail.
    setDestinationPolicy(new ExtPolicyMap());
  }

  @Override
  public ExtPolicyMap getDestinationPolicy() {
    return (ExtPolicyMap) super.getDestinationPolicy();
  }

  @Override
  public TransportConnector addConnector(final TransportConnector connector) throws Exception {
    // Before start, a connector is only registered, and the broker starts it during startup.
    if (!isStarted()) {
      return super.addConnector(connector);
    }
    // Once the broker is running, the connector is bound to this service and started before it is
    // registered, so it accepts connections at once.
    connector.setBrokerService(this);
    return super.addConnector(startTransportConnector(connector));
  }

  @Override
  public boolean removeConnector(final TransportConnector connector) throws Exception {
    boolean removed = super.removeConnector(connector);
    // A connector that was actually registered is also stopped, and the first failure from
    // stopping it is rethrown after it has been removed.
    if (removed) {
      ServiceStopper stopper = new ServiceStopper();
      stopper.stop(connector);
      stopper.throwFirstException();
    }
    return removed;
  }

  public MemoryUsage getMemoryUsage() {
    return getSystemUsage().getMemoryUsage();
  }

  /**
   * Converts the size to bytes and sets it as the broker-wide memory limit; the temp and store
   * setters below follow the same pattern.
   */
  @ScriptAccessible
  public void setMemoryUsageLimit(final ByteSize size) {
    Preconditions.checkNotNull(size);
    MemoryUsage usage = getMemoryUsage();
    usage.setLimit(size.toBytes());
    log.debug("Memory usage limit: {}", size);
  }

  public TempUsage getTempUsage() {
    return getSystemUsage().getTempUsage();
  }

  @ScriptAccessible
  public void setTempUsageLimit(final ByteSize size) {
    Preconditions.checkNotNull(size);
    TempUsage usage = getTempUsage();
    usage.setLimit(size.toBytes());
    log.debug("Temp usage limit: {}", size);
  }

  public StoreUsage getStoreUsage() {
    return getSystemUsage().getStoreUsage();
  }

  @ScriptAccessible
  public void setStoreUsageLimit(final ByteSize size) {
    Preconditions.checkNotNull(size);
    StoreUsage usage = getStoreUsage();
    usage.setLimit(size.toBytes());
    log.debug("Store usage limit: {}", size);
  }
}
