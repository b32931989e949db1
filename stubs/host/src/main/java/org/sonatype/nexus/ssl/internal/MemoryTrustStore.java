/*
 * Stand-in for the host's trust store: an in-memory PKCS#12 key store of trusted certificates.
 */
package org.sonatype.nexus.ssl.internal;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.ssl.KeystoreException;
import org.sonatype.nexus.ssl.TrustStore;
import org.springframework.stereotype.Component;

@Component
public class MemoryTrustStore
    implements TrustStore
{
  private final KeyStore keyStore;

  public MemoryTrustStore() throws Exception {
    keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
  }

  @Override
  public synchronized Collection<Certificate> getTrustedCertificates() throws KeystoreException {
    try {
      List<Certificate> certificates = new ArrayList<>();
      for (String alias : Collections.list(keyStore.aliases())) {
        certificates.add(keyStore.getCertificate(alias));
      }
      return certificates;
    }
    catch (GeneralSecurityException e) {
      throw new KeystoreException("Cannot read the trust store", e);
    }
  }

  @Override
  public synchronized void importTrustCertificate(final Certificate certificate, final String alias)
      throws KeystoreException
  {
    try {
      keyStore.setCertificateEntry(alias, certificate);
    }
    catch (GeneralSecurityException e) {
      throw new KeystoreException("Cannot store certificate " + alias, e);
    }
  }
}
