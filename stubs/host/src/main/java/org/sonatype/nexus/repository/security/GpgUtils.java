/*
 * Stand-in for the host's GPG helper: whether a repository's signing settings hold a key pair to sign with.
 */
package org.sonatype.nexus.repository.security;

import javax.annotation.Nullable;

public final class GpgUtils
{
  private GpgUtils() {
  }

  /**
   * A key pair is set; its passphrase may be empty.
   */
  public static boolean isConfigured(@Nullable final String keypair, @Nullable final String passphrase) {
    return keypair != null && !keypair.isBlank();
  }

  /**
   * The signing section of a repository's configuration.
   */
  public static class SigningConfig
  {
    private String keypair;

    private String passphrase;

    @Nullable
    public String getKeypair() {
      return keypair;
    }

    public void setKeypair(final String keypair) {
      this.keypair = keypair;
    }

    @Nullable
    public String getPassphrase() {
      return passphrase;
    }

    public void setPassphrase(final String passphrase) {
      this.passphrase = passphrase;
    }
  }
}
