/*
 * Holds the secure connector's port, bind address and optional advertise URI, read from the
 * capability property map and turned back into a map by asMap. Missing or empty values fall back
 * to port 0 and address 0.0.0.0. An absent advertise URI stays null.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

public class SecureConnectorCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String PORT = "port";

  @NonNls
  public static final int DEFAULT_PORT = 0;

  @NonNls
  public static final String ADDRESS = "address";

  @NonNls
  public static final String DEFAULT_ADDRESS = "0.0.0.0";

  @NonNls
  public static final String ADVERTISE_URI = "advertiseUri";

  private int port;

  private String address;

  private URI advertiseUri;

  public SecureConnectorCapabilityConfiguration() {
  }

  /**
   * isEmpty and parseUri come from the support base class; the advertise URI gets null as its
   * fallback.
   */
  public SecureConnectorCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);
    this.port = parsePort(properties.get(PORT));
    this.address = parseAddress(properties.get(ADDRESS));
    this.advertiseUri = parseUri(properties.get(ADVERTISE_URI), null);
  }

  private int parsePort(final String value) {
    if (isEmpty(value)) {
      return DEFAULT_PORT;
    }

    // A non-numeric value makes Integer.parseInt throw NumberFormatException, which fails
    // construction.
    return Integer.parseInt(value);
  }

  public int getPort() {
    return port;
  }

  public String parseAddress(final String value) {
    if (isEmpty(value)) {
      return DEFAULT_ADDRESS;
    }

    return value;
  }
  
  public String getAddress() {
    return address;
  }

  public URI getAdvertiseUri() {
    return advertiseUri;
  }

  /**
   * These setters return this for chaining; unlike withAddress, withPort stores the value without
   * applying a default.
   */
  public SecureConnectorCapabilityConfiguration withPort(final int port) {
    this.port = port;
    return this;
  }
  
  public SecureConnectorCapabilityConfiguration withAddress(final String address) {
    this.address = parseAddress(address);
    return this;
  }

  public SecureConnectorCapabilityConfiguration withAdvertiseUri(final String uri) {
    this.advertiseUri = parseUri(uri);
    return this;
  }

  @Override
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    props.put(PORT, String.valueOf(port));
    props.put(ADDRESS, address);
    // The key is omitted when no advertise URI is set, so a round trip through the constructor
    // yields null again; port is always written, e.g. 0 as "0".
    if (advertiseUri != null) {
      props.put(ADVERTISE_URI, advertiseUri.toASCIIString());
    }
    return props;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName()).append("{");
    sb.append("port=").append(port);
    sb.append(", address='").append(address).append('\'');
    sb.append(", advertiseUri=").append(advertiseUri);
    sb.append('}');
    return sb.toString();
  }
}
