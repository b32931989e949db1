/*
 * Reasons a signature check can fail, carried by a PGPValidationResult.
 */
package com.telralix.nexus.pgp;

public enum PGPValidationFailure
{
  INVALID_SIGNATURE,

  MISSING_SIGNATURE,

  NO_PUBLIC_KEY,

  INTERNAL_ERROR;
}
