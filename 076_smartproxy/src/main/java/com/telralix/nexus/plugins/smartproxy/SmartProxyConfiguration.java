package com.telralix.nexus.plugins.smartproxy;

import java.io.File;

/**
 * Smart-Proxy configuration.
 *
 */
public interface SmartProxyConfiguration
{
  /**
   * Get top-level configuration directory.
   */
  File getConfigurationDir();

  /**
   * Get temporary directory.
   */
  File getTemporaryDir();

  /**
   * Get path for named configuration file.
   *
   * Once located, caller is responsible for handling its use/creation/etc.
   */
  File getConfigurationFile(String name);

  /**
   * Get configuration keystore directory.
   *
   * @see #getConfigurationDir()
   */
  File getKeystoreDir();

  /**
   * Get embedded broker state directory.
   *
   * @see #getConfigurationDir()
   */
  File getBrokerDir();
}
