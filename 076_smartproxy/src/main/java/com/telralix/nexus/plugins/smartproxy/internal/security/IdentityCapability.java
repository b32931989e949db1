/*
 * Ties the node identity to the capability's lifecycle. On activation, a key pair is created if
 * the key store has none, and the cached id in LocalNodeAccess is then reset so that the next read
 * comes from the new certificate. The certificate accessors read from the key store on each call.
 * The description shows the node id only while the capability is active.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import java.security.cert.Certificate;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.internal.LocalNodeAccess;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManager;
import org.sonatype.sisu.goodies.ssl.keystore.KeystoreException;

/**
 * The identity of this node: its key pair and self-signed certificate in the "smartproxy" key store, made on
 * first activation and kept from then on. The certificate's fingerprint gives the node id.
 */
@Named(IdentityCapabilityDescriptor.TYPE_ID)
public class IdentityCapability
    extends CapabilitySupport<IdentityCapabilityConfiguration>
{
  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("%s")
    String description(String nodeId);
  }

  private final KeyStoreManager keyStoreManager;

  private final LocalNodeAccess localNode;

  @Inject
  public IdentityCapability(final @Named("smartproxy") KeyStoreManager keyStoreManager,
                            final LocalNodeAccess localNode)
  {
    this.keyStoreManager = Preconditions.checkNotNull(keyStoreManager);
    this.localNode = Preconditions.checkNotNull(localNode);
  }

  @Override
  protected IdentityCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new IdentityCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final IdentityCapabilityConfiguration config) throws Exception {
    // Because of this check, an existing key pair, and with it the node id, is kept across
    // re-activations instead of being regenerated.
    if (!keyStoreManager.isKeyPairInitialized()) {
      log.info("Generating node identity");
      // A random UUID in the common name gives each generated identity its own subject.
      keyStoreManager.initializeKeyPair("CN=" + UUID.randomUUID() + ", OU=Smart Proxy");
      // Without this reset, an id cached from an earlier certificate would outlive the new key
      // pair.
      localNode.reset();
    }
    // With LocalNodeAccessImpl, this read fills its cache. If the certificate cannot be read, it
    // throws and activation fails.
    log.info("Node id: {}", localNode.getId());
  }

  public Certificate certificate() throws KeystoreException {
    return keyStoreManager.getCertificate();
  }

  public String certificateAsPem() throws Exception {
    return CertificateUtil.serializeCertificateInPEM(certificate());
  }

  public String certificateFingerprint() throws Exception {
    return CertificateUtil.calculateFingerprint(certificate());
  }

  @Override
  protected String renderDescription() throws Exception {
    // The identity exists only once activated.
    if (!context().isActive()) {
      return null;
    }
    return messages.description(localNode.getId());
  }
}
