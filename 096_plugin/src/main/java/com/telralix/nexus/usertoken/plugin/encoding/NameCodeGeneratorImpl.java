package com.telralix.nexus.usertoken.plugin.encoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default {@link NameCodeGenerator} implementation.
 *
 * Performs the following steps:
 *
 * <ol>
 *   <li>Computes SHA1 {@link MessageDigest} from userName {@link String} bytes
 *   <li>Encodes above result with {@link EncodingStrategy#encodeNameCodeBytes(byte[])}
 *   <li>Trims the encoded result to {@link EncodingStrategy#getNameCodeLength()}
 * </ol>
 */
@Named
public class NameCodeGeneratorImpl
    extends ComponentSupport
    implements NameCodeGenerator
{
    private final CryptoHelper crypto;

    @Inject
    public NameCodeGeneratorImpl(final CryptoHelper crypto) {
        this.crypto = checkNotNull(crypto);
    }

    private MessageDigest createDigest() throws NoSuchAlgorithmException {
        return crypto.createDigest("SHA1");
    }

    @Override
    public String generate(final EncodingStrategy strategy, final String userName) throws Exception {
        // The same user name and strategy always give the same name-code, because no random input
        // is used.
        checkNotNull(strategy);
        checkNotNull(userName);

        // Build the userName translation portion of the token
        MessageDigest digest = createDigest();
        // SHA1 yields 20 bytes regardless of the user name's length.
        byte[] userNameBytes = digest.digest(userName.getBytes());
        String nameCode = strategy.encodeNameCodeBytes(userNameBytes);

        // may need to trim the resulting string based on encoding
        nameCode = nameCode.substring(0, strategy.getNameCodeLength());

        return nameCode;
    }
}
