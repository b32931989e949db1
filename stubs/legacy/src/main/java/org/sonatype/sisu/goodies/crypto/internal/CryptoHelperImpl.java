/*
 * Stand-in for the older host's goodies library: crypto objects from the JDK's security providers.
 */
package org.sonatype.sisu.goodies.crypto.internal;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.crypto.CryptoHelper;

@Named
@Singleton
public class CryptoHelperImpl
    implements CryptoHelper
{
  @Override
  public Cipher createCipher(final String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
    return Cipher.getInstance(transformation);
  }

  @Override
  public Signature createSignature(final String algorithm) throws NoSuchAlgorithmException {
    return Signature.getInstance(algorithm);
  }

  @Override
  public SecureRandom createSecureRandom() {
    return new SecureRandom();
  }
}
