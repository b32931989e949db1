package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * How the bytes of the name-code and pass-code of user tokens are made into text, and how long each code is.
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
