/*
 * Makes a pass-code in three steps: it fills a byte array of the strategy's pass-code size from a
 * secure random source, encodes the bytes, and keeps the strategy's pass-code length of
 * characters. The random source is taken from CryptoHelper once, in the constructor, and every
 * call reuses it.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.security.SecureRandom;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Pass-codes of secure random bytes.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class PassCodeGeneratorImpl
    extends ComponentSupport
    implements PassCodeGenerator
{
  private final SecureRandom random;

  @Autowired
  public PassCodeGeneratorImpl(final CryptoHelper crypto) {
    this.random = checkNotNull(crypto).createSecureRandom();
  }

  @Override
  public char[] generate(final EncodingStrategy strategy) {
    byte[] bytes = new byte[strategy.getPassCodeByteSize()];
    random.nextBytes(bytes);
    // substring needs the encoded text to be at least getPassCodeLength() characters long, or it
    // throws; with the Base64 strategy, 33 bytes encode to exactly 44 characters, so nothing is
    // cut.
    return strategy.encodePassCodeBytes(bytes).substring(0, strategy.getPassCodeLength()).toCharArray();
  }
}
