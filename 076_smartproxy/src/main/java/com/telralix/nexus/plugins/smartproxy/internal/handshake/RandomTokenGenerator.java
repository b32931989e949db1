package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.crypto.RandomBytesGenerator;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.util.Tokens.encodeHexString;

/**
 * Random token generator.
 *
 * Generate random hex-encoded tokens.
 */
@Named
public class RandomTokenGenerator
    extends ComponentSupport
{
  @NonNls
  private static final String CPREFIX = "${smartproxy.randomTokenGenerator";

  private final RandomBytesGenerator randomBytes;

  private final int defaultSize;

  @Inject
  public RandomTokenGenerator(final RandomBytesGenerator randomBytes,
                              final @Named(CPREFIX + ".defaultSize:-64}") int defaultSize)
  {
    this.randomBytes = checkNotNull(randomBytes);
    this.defaultSize = defaultSize;
    log.debug("Default token size: {}", defaultSize);
  }

  protected String encode(final byte[] bytes) {
    return encodeHexString(bytes);
  }

  /**
   * Generate token of default size.
   */
  public String generate() {
    return generate(defaultSize);
  }

  /**
   * Generate token of given size.
   *
   * @param size the size of the generated token in bytes
   */
  public String generate(final int size) {
    byte[] bytes = randomBytes.generate(size);
    return encode(bytes);
  }
}
