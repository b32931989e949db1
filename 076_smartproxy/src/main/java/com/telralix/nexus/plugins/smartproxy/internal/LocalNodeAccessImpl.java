package com.telralix.nexus.plugins.smartproxy.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default {@link LocalNodeAccess}: the id comes from the fingerprint of the identity certificate in the
 * "smartproxy" key store, read on first use and kept until {@link #reset()}.
 */
@Named
@Singleton
public class LocalNodeAccessImpl
    extends ComponentSupport
    implements LocalNodeAccess
{
  private final KeyStoreManager keyStoreManager;

  private String id;

  @Inject
  public LocalNodeAccessImpl(final @Named("smartproxy") KeyStoreManager keyStoreManager) {
    this.keyStoreManager = checkNotNull(keyStoreManager);
  }

  /**
   * Throws IllegalStateException while there is no identity certificate.
   */
  @Override
  public synchronized String getId() {
    if (id == null) {
      try {
        id = NodeIdEncoding.nodeIdForFingerprint(CertificateUtil.calculateFingerprint(keyStoreManager.getCertificate()));
      }
      catch (Exception e) {
        throw new IllegalStateException("Identity certificate is not available", e);
      }
      log.debug("Local node id: {}", id);
    }
    return id;
  }

  @Override
  public synchronized void reset() {
    log.debug("Reset");
    id = null;
  }
}
