/*
 * Stand-in for the host's password helper: reads passwords that may be stored encrypted by this instance's crypto
 * (EncryptDecryptService).
 */
package org.sonatype.nexus.security;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
public class PasswordHelper
    extends ComponentSupport
{
  private final EncryptDecryptService encryptDecryptService;

  public PasswordHelper(final EncryptDecryptService encryptDecryptService) {
    this.encryptDecryptService = checkNotNull(encryptDecryptService);
  }

  /**
   * The plain password of an encrypted value; a value that is not encrypted (or not by this instance) as it is.
   */
  public String tryDecrypt(final String value) {
    if (value == null || !value.startsWith("$")) {
      return value;
    }
    try {
      return encryptDecryptService.decrypt(value);
    }
    catch (RuntimeException e) {
      log.debug("Not an encrypted value, used as it is");
      return value;
    }
  }
}
