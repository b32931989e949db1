/*
 * Stand-in for the older host's configuration: encrypts the passwords kept in the settings.
 */
package org.sonatype.nexus.configuration;

import org.sonatype.plexus.components.cipher.PlexusCipherException;

public interface PasswordHelper
{
  String encrypt(String password) throws PlexusCipherException;
}
