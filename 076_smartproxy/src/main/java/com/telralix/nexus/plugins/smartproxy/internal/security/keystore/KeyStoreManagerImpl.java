/*
 * Binds the library key store manager under the name "smartproxy" and wires it to the
 * configuration bound under the same name. It therefore uses the base directory, passwords and
 * algorithms set by KeyStoreManagerConfigurationImpl, and all of its behaviour comes from the
 * superclass.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security.keystore;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManagerConfiguration;

/**
 * Smart proxy key store manager component.
 */
@Named("smartproxy")
@Singleton
public class KeyStoreManagerImpl
    extends org.sonatype.sisu.goodies.ssl.keystore.internal.KeyStoreManagerImpl
{
  @Inject
  public KeyStoreManagerImpl(final CryptoHelper cryptoHelper,
                             @Named("smartproxy") final KeyStoreManagerConfiguration config)
  {
    super(cryptoHelper, config);
  }
}
