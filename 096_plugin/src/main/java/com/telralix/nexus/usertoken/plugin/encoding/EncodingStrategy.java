package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * How the random bytes of a token become its text: how many bytes make the name-code and the
 * pass-code, how long their text is, and how bytes are written as text.
 */
public interface EncodingStrategy
{
    int getNameCodeByteSize();

    int getPassCodeByteSize();

    int getNameCodeLength();

    int getPassCodeLength();

    String encodeNameCodeBytes(byte[] bytes);

    String encodePassCodeBytes(byte[] bytes);
}
