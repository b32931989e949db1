package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * Makes the name-code of a user token from a seed.
 */
public interface NameCodeGenerator
{
  String generate(EncodingStrategy strategy, String seed) throws Exception;
}
