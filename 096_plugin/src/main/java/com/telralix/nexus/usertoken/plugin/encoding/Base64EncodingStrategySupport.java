/*
 * Supplies the Base64 half of an EncodingStrategy, so subclasses declare only the name-code and
 * pass-code byte sizes. The expected text lengths and the toString label are derived from those
 * two sizes.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import com.telralix.nexus.pluginkit.support.Tokens;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.SimpleFormat;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public abstract class Base64EncodingStrategySupport
    extends ComponentSupport
    implements EncodingStrategy
{
    /**
     * With the 6-byte and 33-byte sizes this gives 8 and 44, and with 9 and 30 it gives 12 and 40.
     * Each pair comes to 53 chars with the separator.
     */
    private int base64Length(final int bytes) {
        // Base64 encodes every 3 bytes as 4 chars; padding is not counted
        return (bytes * 4) / 3;
    }

    @Override
    public int getNameCodeLength() {
        return base64Length(getNameCodeByteSize());
    }

    @Override
    public String encodeNameCodeBytes(final byte[] bytes) {
        checkNotNull(bytes);
        checkArgument(bytes.length > 0);

        return Tokens.encodeBase64String(bytes);
    }

    @Override
    public int getPassCodeLength() {
        return base64Length(getPassCodeByteSize());
    }

    @Override
    public String encodePassCodeBytes(final byte[] bytes) {
        checkNotNull(bytes);
        checkArgument(bytes.length > 0);

        return Tokens.encodeBase64String(bytes);
    }

    @Override
    public String toString() {
        // Yields labels such as "6-33+Base64".
        return SimpleFormat.format("%s-%s+Base64", getNameCodeByteSize(), getPassCodeByteSize());
    }
}
