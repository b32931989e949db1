/*
 * Stand-in for the host's crypto helper: secure random numbers, message digests, key stores and key pair
 * generators of the JDK.
 */
package org.sonatype.nexus.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.springframework.stereotype.Component;

@Component
public class CryptoHelper
{
  public SecureRandom createSecureRandom() {
    return new SecureRandom();
  }

  public MessageDigest createDigest(final String algorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm);
  }

  public java.security.KeyStore createKeyStore(final String type) throws java.security.KeyStoreException {
    return java.security.KeyStore.getInstance(type);
  }

  public java.security.KeyPairGenerator createKeyPairGenerator(final String algorithm) throws NoSuchAlgorithmException {
    return java.security.KeyPairGenerator.getInstance(algorithm);
  }

  /**
   * The security provider certificates are made with (the JDK's first X.509 provider).
   */
  public java.security.Provider getProvider() {
    try {
      return java.security.cert.CertificateFactory.getInstance("X.509").getProvider();
    }
    catch (java.security.cert.CertificateException e) {
      throw new IllegalStateException(e);
    }
  }
}
