/*
 * Holds a connector's settings parsed from capability properties: the listen URI, whether to
 * advertise, and an optional advertise URI. The map constructor reads them by the key constants,
 * and asMap writes them back under the same keys, so a configuration can round-trip through a
 * property map.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * Connector {@link Capability} configuration.
 *
 */
public class ConnectorCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String URI = "uri";

  @NonNls
  public static final String ADVERTISE = "advertise";

  @NonNls
  public static final String ADVERTISE_URI = "advertiseUri";

  private URI uri;

  private boolean advertise;

  private URI advertiseUri;

  /**
   * Leaves every field unset; withUri and withAdvertiseUri can fill the URIs afterwards.
   */
  public ConnectorCapabilityConfiguration() {
  }

  /**
   * When their keys are absent, advertise defaults to false and advertiseUri to null; uri is
   * parsed without a default.
   */
  public ConnectorCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);

    this.uri = parseUri(properties.get(URI));
    this.advertise = parseBoolean(properties.get(ADVERTISE), false);
    this.advertiseUri = parseUri(properties.get(ADVERTISE_URI), null);
  }

  public URI getUri() {
    return uri;
  }

  public boolean isAdvertise() {
    return advertise;
  }

  public URI getAdvertiseUri() {
    return advertiseUri;
  }

  public ConnectorCapabilityConfiguration withUri(final String uri) {
    this.uri = parseUri(uri);
    return this;
  }

  public ConnectorCapabilityConfiguration withAdvertiseUri(final String uri) {
    this.advertiseUri = parseUri(uri);
    return this;
  }

  /**
   * Null URIs are left out of the map, while advertise is always written; an empty configuration
   * gives {advertise=false}.
   */
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    if (uri != null) {
      props.put(URI, uri.toASCIIString());
    }
    props.put(ADVERTISE, Boolean.toString(advertise));
    if (advertiseUri != null) {
      props.put(ADVERTISE_URI, advertiseUri.toASCIIString());
    }
    return props;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "uri=" + uri +
        ", advertise=" + advertise +
        ", advertiseUri=" + advertiseUri +
        '}';
  }
}
