/*
 * Turns the random bytes of user-token codes into text with the URL-safe Base64 alphabet and no
 * '=' padding, and reports the matching byte sizes and text lengths. Every 3 bytes become 4
 * characters, so 6 bytes give exactly 8 characters and 33 bytes exactly 44, with no partial group
 * left over.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Base64;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * The user tokens' encoding: URL-safe Base64 without padding, 6 bytes (8 chars) of name-code and 33 bytes
 * (44 chars) of pass-code.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class Base64EncodingStrategy
    implements EncodingStrategy
{
  /**
   * Both encode methods share this one encoder; Base64.Encoder instances are immutable and may be
   * used by concurrent threads.
   */
  private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

  @Override
  public int getNameCodeByteSize() {
    return 6;
  }

  @Override
  public int getPassCodeByteSize() {
    return 33;
  }

  @Override
  public int getNameCodeLength() {
    return 8;
  }

  @Override
  public int getPassCodeLength() {
    return 44;
  }

  @Override
  public String encodeNameCodeBytes(final byte[] bytes) {
    return ENCODER.encodeToString(bytes);
  }

  @Override
  public String encodePassCodeBytes(final byte[] bytes) {
    return ENCODER.encodeToString(bytes);
  }
}
