/*
 * Makes a fresh pass-code for each call from random bytes, as many as the strategy's pass-code
 * byte size, and encodes them with that strategy.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.crypto.RandomBytesGenerator;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default {@link PassCodeGenerator} implementation.
 */
@Named
public class PassCodeGeneratorImpl
    extends ComponentSupport
    implements PassCodeGenerator
{
    private final RandomBytesGenerator randomBytes;

    @Inject
    public PassCodeGeneratorImpl(final RandomBytesGenerator randomBytes) {
        this.randomBytes = checkNotNull(randomBytes);
    }

    @Override
    public char[] generate(final EncodingStrategy strategy) throws Exception {
        checkNotNull(strategy);

        // Create the random portion of the token
        byte[] secureBytes = randomBytes.generate(strategy.getPassCodeByteSize());

        // Unlike the name-code, the result is not trimmed, so its length is whatever the encoder
        // returns for those bytes.
        String passCode = strategy.encodePassCodeBytes(secureBytes);

        return passCode.toCharArray();
    }
}
