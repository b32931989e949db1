/*
 * Derives the plugin's directories and files from the application's directories. The configuration
 * directory is the "conf" work directory, and configuration files and the keystore directory are
 * resolved inside it. The broker directory is a separate "broker" work directory. Every getter
 * recomputes its path on each call.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import com.telralix.nexus.plugins.smartproxy.SmartProxyConfiguration;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.configuration.application.ApplicationDirectories;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link SmartProxyConfiguration} implementation.
 *
 */
@Named
@Singleton
public class SmartProxyConfigurationImpl
    implements SmartProxyConfiguration
{
  @NonNls
  private static final String KEYSTORE_DIR_NAME = "keystore/smartproxy";

  @NonNls
  private static final String BROKER_DIR_NAME = "broker";

  private final ApplicationDirectories applicationDirectories;

  @Inject
  public SmartProxyConfigurationImpl(final ApplicationDirectories applicationDirectories) {
    this.applicationDirectories = checkNotNull(applicationDirectories);
  }

  @Override
  public File getConfigurationDir() {
    return applicationDirectories.getWorkDirectory("conf");
  }

  @Override
  public File getTemporaryDir() {
    return applicationDirectories.getTemporaryDirectory();
  }

  @Override
  public File getConfigurationFile(final String name) {
    // The name is joined to the configuration directory as given. For example, "x.properties"
    // becomes <work>/conf/x.properties.
    return new File(getConfigurationDir(), name);
  }

  @Override
  public File getKeystoreDir() {
    return new File(getConfigurationDir(), KEYSTORE_DIR_NAME);
  }

  @Override
  public File getBrokerDir() {
    // The broker directory sits directly under the work directory, not inside conf.
    return applicationDirectories.getWorkDirectory(BROKER_DIR_NAME);
  }
}
