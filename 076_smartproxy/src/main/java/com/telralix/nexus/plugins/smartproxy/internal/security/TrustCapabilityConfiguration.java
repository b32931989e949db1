/*
 * Holds the single certificate property of a trust capability. It is built from a stored property
 * map when the capability loads, or fluently with withCertificate followed by asMap when the REST
 * resource creates one. Both paths go through parseCertificate, which throws
 * IllegalArgumentException for a value the inherited isEmpty check flags.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

public class TrustCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String CERTIFICATE = "certificate";

  private String certificate;

  /**
   * Leaves the certificate null until withCertificate is called.
   */
  public TrustCapabilityConfiguration() {
  }

  public TrustCapabilityConfiguration(final Map<String, String> properties)
  {
    Preconditions.checkNotNull(properties);
    certificate = parseCertificate(properties.get(CERTIFICATE));
  }

  private String parseCertificate(final String value) {
    // Validating here means no instance can hold an empty certificate once a value has been set.
    Preconditions.checkArgument(!isEmpty(value));
    return value;
  }

  public String getCertificate() {
    return certificate;
  }

  public TrustCapabilityConfiguration withCertificate(final String certificate) {
    this.certificate = parseCertificate(certificate);
    return this;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    // The certificate is stored under CERTIFICATE, the same key the map constructor and
    // PemValidator read.
    props.put(CERTIFICATE, certificate);
    return props;
  }

  @Override
  public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append(getClass().getSimpleName()).append("{");
      sb.append("certificate='").append(certificate).append('\'');
      sb.append('}');
      return sb.toString();
  }
}
