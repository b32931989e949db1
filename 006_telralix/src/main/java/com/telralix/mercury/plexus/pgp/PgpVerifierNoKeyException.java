package com.telralix.mercury.plexus.pgp;

/**
 * No key server knows the public key a signature was made with.
 */
@SuppressWarnings("serial")
public class PgpVerifierNoKeyException extends PgpVerifierException
{
  private final long keyId;

  public PgpVerifierNoKeyException(final long keyId, final String message) {
    super(message);
    this.keyId = keyId;
  }

  public long getKeyId() {
    return keyId;
  }
}
