/*
 * Stand-in for the host's trust store: the certificates trusted for outbound TLS.
 */
package org.sonatype.nexus.ssl;

import java.security.cert.Certificate;
import java.util.Collection;

public interface TrustStore
{
  Collection<Certificate> getTrustedCertificates() throws KeystoreException;

  void importTrustCertificate(Certificate certificate, String alias) throws KeystoreException;
}
