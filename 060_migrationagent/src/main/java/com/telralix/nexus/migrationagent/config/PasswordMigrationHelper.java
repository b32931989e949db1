package com.telralix.nexus.migrationagent.config;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.PasswordHelper;
import org.sonatype.plexus.components.cipher.PlexusCipherException;

/**
 * Helper to encrypt passwords with the {@link PasswordHelper}; null or empty passwords are returned as they are.
 */
@Named
@Singleton
public class PasswordMigrationHelper {

  private final PasswordHelper passwordHelper;

  @Inject
  public PasswordMigrationHelper(final PasswordHelper passwordHelper) {
    this.passwordHelper = Preconditions.checkNotNull(passwordHelper);
  }

  /**
   * Any non-empty string is encrypted, even one of only spaces. A PlexusCipherException from the
   * helper reaches the caller unchanged.
   */
  public String encrypt(final String password) throws PlexusCipherException {
    if (password != null && !password.isEmpty()) {
      return passwordHelper.encrypt(password);
    }
    return password;
  }
}
