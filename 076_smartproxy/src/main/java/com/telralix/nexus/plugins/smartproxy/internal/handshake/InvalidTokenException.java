/*
 * Unchecked exception thrown by login when the cache rejects a decrypted token; it keeps the token
 * and also puts it in the message.
 */
package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Exception thrown when token is not valid.
 */
public class InvalidTokenException
    extends RuntimeException
{
  private final String token;

  public InvalidTokenException(final String token) {
    super(renderMessage(token));
    this.token = checkNotNull(token);
  }

  public String getToken() {
    return token;
  }

  private static String renderMessage(final String token) {
    return String.format("Invalid token in connection request: %s", token);
  }
}
