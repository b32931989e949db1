/*
 * Derives a short lowercase name code from a seed string. The seed's bytes are hashed with a SHA1
 * digest obtained from the injected CryptoHelper, the caller's EncodingStrategy turns the digest
 * bytes into text, and that text is cut to the strategy's name code length. Prototype scope gives
 * each injection point its own instance.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(pro = true, cloud = true)
public class NameCodeGeneratorImpl
    extends ComponentSupport
    implements NameCodeGenerator
{
  private final CryptoHelper crypto;

  @Autowired
  public NameCodeGeneratorImpl(final CryptoHelper crypto) {
    this.crypto = checkNotNull(crypto);
  }

  private MessageDigest createDigest() throws NoSuchAlgorithmException {
    return crypto.createDigest("SHA1");
  }

  @Override
  public String generate(final EncodingStrategy strategy, final String seed) throws Exception {
    checkNotNull(strategy);
    checkNotNull(seed);

    MessageDigest digest = createDigest();
    // getBytes() with no charset uses the platform default charset, so a seed with non-ASCII
    // characters can produce different bytes on hosts with different defaults.
    byte[] bytes = digest.digest(seed.getBytes());
    String value = strategy.encodeNameCodeBytes(bytes);
    // substring throws StringIndexOutOfBoundsException when the encoded value is shorter than
    // getNameCodeLength(). Locale.ENGLISH keeps the lowercasing independent of the default locale.
    return value.substring(0, strategy.getNameCodeLength()).toLowerCase(Locale.ENGLISH);
  }
}
