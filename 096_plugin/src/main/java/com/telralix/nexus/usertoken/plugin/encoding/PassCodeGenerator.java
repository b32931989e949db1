package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * Makes the secret part of a token.
 */
public interface PassCodeGenerator
{
    char[] generate(EncodingStrategy strategy) throws Exception;
}
