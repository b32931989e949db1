package com.telralix.nexus.usertoken.plugin.encoding;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Encoding strategy with a 6-byte name-code and 33-byte pass-code.
 */
@Named(_6_33_Base64EncodingStrategy.ID)
@Singleton
public class _6_33_Base64EncodingStrategy
    extends Base64EncodingStrategySupport
{
    /**
     * Strategy ID.
     */
    public static final String ID = "6-33-Base64";

    /**
     * This gives an 8-char name-code and a 44-char pass-code, which make a 53-char token.
     */
    @Override
    public int getNameCodeByteSize() {
        return 6;
    }

    @Override
    public int getPassCodeByteSize() {
        return 33;
    }
}
