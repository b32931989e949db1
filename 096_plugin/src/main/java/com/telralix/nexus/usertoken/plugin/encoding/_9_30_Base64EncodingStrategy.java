package com.telralix.nexus.usertoken.plugin.encoding;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Encoding strategy with a 9-byte name-code and 30-byte pass-code.
 */
@Named(_9_30_Base64EncodingStrategy.ID)
@Singleton
public class _9_30_Base64EncodingStrategy
    extends Base64EncodingStrategySupport
{
    /**
     * Strategy ID.
     */
    public static final String ID = "9-30-Base64";

    /**
     * This gives a 12-char name-code and a 40-char pass-code, which also make a 53-char token.
     */
    @Override
    public int getNameCodeByteSize() {
        return 9;
    }

    @Override
    public int getPassCodeByteSize() {
        return 30;
    }
}
