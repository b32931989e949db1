/*
 * Stand-in for the older host's goodies library: keeps a node's own key pair (private store) and the
 * certificates it trusts (trusted store), and hands out the SSL key and trust managers over them.
 */
package org.sonatype.sisu.goodies.ssl.keystore;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public interface KeyStoreManager
{
  boolean isKeyPairInitialized() throws KeystoreException;

  /**
   * Makes a new key pair with a self-signed certificate for the distinguished name, replacing any former one.
   */
  void initializeKeyPair(String distinguishedName) throws KeystoreException;

  /**
   * The certificate of the own key pair.
   */
  Certificate getCertificate() throws KeystoreException;

  PrivateKey getPrivateKey() throws KeystoreException;

  KeyManager[] getKeyManagers() throws KeystoreException;

  TrustManager[] getTrustManagers() throws KeystoreException;

  /**
   * Trusts the PEM certificate under the alias, replacing what the alias held.
   */
  void importTrustCertificate(String pem, String alias) throws KeystoreException;

  Certificate getTrustedCertificate(String alias) throws KeystoreException;

  Collection<Certificate> getTrustedCertificates() throws KeystoreException;

  void removeTrustCertificate(String alias) throws KeystoreException;
}
