/*
 * Stand-in for the older host's goodies library: random bytes from a secure random of the crypto helper.
 */
package org.sonatype.sisu.goodies.crypto.internal;

import java.security.SecureRandom;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.crypto.RandomBytesGenerator;

import static com.google.common.base.Preconditions.checkArgument;

@Named
public class RandomBytesGeneratorImpl
    implements RandomBytesGenerator
{
  private final SecureRandom random;

  @Inject
  public RandomBytesGeneratorImpl(final CryptoHelper crypto) {
    this.random = crypto.createSecureRandom();
  }

  @Override
  public byte[] generate(final int size) {
    checkArgument(size >= 0, "Size must not be negative: %s", size);
    byte[] bytes = new byte[size];
    random.nextBytes(bytes);
    return bytes;
  }
}
