/*
 * Stand-in for the older host's goodies library: where a key store manager keeps its stores, their passwords,
 * and how it makes keys and certificates. An algorithm of "DEFAULT" means the JDK's default.
 */
package org.sonatype.sisu.goodies.ssl.keystore;

import java.io.File;

import org.sonatype.sisu.goodies.common.Time;

public interface KeyStoreManagerConfiguration
{
  File getBaseDir();

  char[] getPrivateKeyStorePassword();

  char[] getTrustedKeyStorePassword();

  char[] getPrivateKeyPassword();

  String getKeyStoreType();

  String getKeyAlgorithm();

  int getKeyAlgorithmSize();

  Time getCertificateValidity();

  String getSignatureAlgorithm();

  String getKeyManagerAlgorithm();

  String getTrustManagerAlgorithm();
}
