/*
 * Keeps a PEM certificate from its configuration in the "smartproxy" key store as a trusted
 * certificate while the capability is active. The lifecycle hooks share the fingerprint field.
 * onLoad computes it from the stored PEM, and onActivate imports the certificate under the
 * capability id and recomputes it from the stored entry. onPassivate removes the entry and
 * disconnects the shared connection of the node derived from that fingerprint. The REST resource
 * reads certificateFingerprint to find keys, and status rendering reads the same state.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.internal.NodeIdEncoding;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionManager;
import com.telralix.nexus.plugins.smartproxy.internal.connection.SharedConnection;

import java.security.cert.Certificate;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManager;
import org.sonatype.sisu.goodies.ssl.keystore.KeystoreException;
import org.sonatype.sisu.goodies.template.TemplateParameters;

@Named("smartproxy.security.trust")
public class TrustCapability
    extends CapabilitySupport<TrustCapabilityConfiguration>
{
  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("%s")
    String description(final String fingerprint);
  }

  private final KeyStoreManager keyStoreManager;

  private final ConnectionManager connectionManager;

  /**
   * Stays null until onLoad or onActivate computes a fingerprint successfully. Description, node
   * id and passivation all read it.
   */
  private String fingerprint;

  @Inject
  public TrustCapability(final @Named("smartproxy") KeyStoreManager keyStoreManager,
                         final ConnectionManager connectionManager)
  {
    this.keyStoreManager = Preconditions.checkNotNull(keyStoreManager);
    this.connectionManager = Preconditions.checkNotNull(connectionManager);
  }

  @Override
  protected TrustCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new TrustCapabilityConfiguration(properties);
  }

  public String alias() {
    // Using the capability id as the key store alias gives each trust capability its own entry,
    // and importing, reading and removing that entry all use this one alias.
    return context().id().toString();
  }

  public Certificate certificate() throws KeystoreException {
    return keyStoreManager.getTrustedCertificate(alias());
  }

  public String certificateAsPem() throws Exception {
    return CertificateUtil.serializeCertificateInPEM(certificate());
  }

  public String certificateFingerprint() {
    return fingerprint;
  }

  public String nodeId() {
    return NodeIdEncoding.nodeIdForFingerprint(fingerprint);
  }

  @Override
  protected void onLoad(final TrustCapabilityConfiguration config) throws Exception {
    try {
      Certificate cert = CertificateUtil.decodePEMFormattedCertificate(config.getCertificate());
      // A decoding failure is only logged. Loading continues and the fingerprint keeps its
      // previous value, which is null on a first load.
      fingerprint = CertificateUtil.calculateFingerprint(cert);
    }
    catch (Exception e) {
      // failure is only logged, loading continues
      log.warn("Failed to determine stored certificate fingerprint", e);
    }
  }

  @Override
  protected void onActivate(final TrustCapabilityConfiguration config) throws Exception {
    keyStoreManager.importTrustCertificate(getConfig().getCertificate(), alias());
    // Reads the certificate back from the key store, so the fingerprint is computed from the
    // stored entry.
    Certificate cert = certificate();
    log.trace("Certificate:\n{}", cert);
    fingerprint = CertificateUtil.calculateFingerprint(cert);
    log.debug("Fingerprint: {}", fingerprint);
  }

  @Override
  protected void onPassivate(final TrustCapabilityConfiguration config) throws Exception {
    keyStoreManager.removeTrustCertificate(alias());
    // Derives the node id with the same encoding as nodeId(), so the connection tied to this
    // certificate is the one dropped.
    SharedConnection connection = connectionManager.getConnection(NodeIdEncoding.nodeIdForFingerprint(fingerprint));
    connection.disconnect();
  }

  @Override
  public Condition activationCondition() {
    // Passivating during updates means a certificate change runs onPassivate and then onActivate,
    // replacing the key store entry.
    return conditions().capabilities().passivateCapabilityDuringUpdate();
  }

  @Override
  protected String renderDescription() throws Exception {
    return messages.description(fingerprint);
  }

  @Override
  protected String renderStatus() throws Exception {
    // Returns no status while inactive, since the certificate is only in the key store during
    // activation.
    if (!context().isActive()) {
      return null;
    }

    return render("smartproxy.security.trust-status.vm", new TemplateParameters()
        .set("fingerprint", fingerprint)
        .set("nodeId", nodeId())
        .set("alias", alias())
        .set("pem", certificateAsPem())
        .set("detail", certificate().toString())
    );
  }
}
