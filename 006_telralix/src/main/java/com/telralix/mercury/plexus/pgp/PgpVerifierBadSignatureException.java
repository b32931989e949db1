/*
 * Reports a signature that did not verify, or whose check threw, and keeps the signature text and
 * the signer key's fingerprint for display. The fingerprint is computed once at construction and
 * is null when no key was found.
 */
package com.telralix.mercury.plexus.pgp;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.util.encoders.Hex;

public class PgpVerifierBadSignatureException extends PgpVerifierException {

  /**
   * The raw signature decoded as UTF-8 text by VerifyRequest.getSigString.
   */
  private final String signature;

  /**
   * For a 20-byte fingerprint this is "0x" plus 40 lowercase hex characters.
   */
  private final String signaturePublicKeyFingerprint;

  public PgpVerifierBadSignatureException(String message, String signature, PGPPublicKey signaturePublicKey) {
    super(message);
    this.signature = signature;
    this.signaturePublicKeyFingerprint = calculateFingerpint(signaturePublicKey);
  }

  public PgpVerifierBadSignatureException(Throwable cause, String signature, PGPPublicKey signaturePublicKey) {
    super(cause);
    this.signature = signature;
    this.signaturePublicKeyFingerprint = calculateFingerpint(signaturePublicKey);
  }

  /**
   * @return the signature as a string
   */
  public String getSignature() {
    return signature;
  }

  /**
   * @return the fingerprint of the {@link PGPPublicKey} the signature was signed with.
   */
  public String getSignaturePublicKeyFingerprint() {
    return signaturePublicKeyFingerprint;
  }

  /**
   * Returns null for a null key so a missing signer key still yields an exception.
   */
  private static String calculateFingerpint(PGPPublicKey key) {
    if (key == null) {
      return null;
    }
    return "0x" + new String(Hex.encode(key.getFingerprint()));
  }
}
