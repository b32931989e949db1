package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * Makes the pass-code of a user token.
 */
public interface PassCodeGenerator
{
  char[] generate(EncodingStrategy strategy) throws Exception;
}
