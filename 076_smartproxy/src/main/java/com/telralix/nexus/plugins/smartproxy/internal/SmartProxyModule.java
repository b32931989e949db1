/*
 * Defines the Guice module for the plugin. It loads configuration properties from a file, installs
 * the connection module and binds the crypto helper and random-bytes generator to their
 * implementations.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionModule;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.support.ConfigurationPropertiesModule;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.crypto.RandomBytesGenerator;
import org.sonatype.sisu.goodies.crypto.internal.CryptoHelperImpl;
import org.sonatype.sisu.goodies.crypto.internal.RandomBytesGeneratorImpl;
import org.sonatype.sisu.goodies.inject.ModuleSupport;

/**
 * Guice {@link Module}.
 *
 */
@Named
public class SmartProxyModule
    extends ModuleSupport
{
  @NonNls
  private static final String PROPERTIES_FILE = "smartproxy.properties";

  @NonNls
  private static final String PROPERTIES_PREFIX = "smartproxy.";

  @Override
  protected void configure() {
    // Properties come from smartproxy.properties, filtered to keys that begin with "smartproxy.".
    install(new ConfigurationPropertiesModule(PROPERTIES_FILE, PROPERTIES_PREFIX));
    install(new ConnectionModule());
    // CryptoHelper is a singleton, while the RandomBytesGenerator binding below has no scope, so
    // Guice creates a new generator for each injection.
    bind(CryptoHelper.class).to(CryptoHelperImpl.class).in(Singleton.class);
    bind(RandomBytesGenerator.class).to(RandomBytesGeneratorImpl.class);
  }
}
