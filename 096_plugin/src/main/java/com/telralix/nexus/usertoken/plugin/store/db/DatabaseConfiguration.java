package com.telralix.nexus.usertoken.plugin.store.db;

import java.io.File;
import java.util.Map;

/**
 * Database configuration.
 *
 */
public interface DatabaseConfiguration
{
  /**
   * A directory to store the database data.
   */
  File getDirectory();

  /**
   * The name to use for the database.
   *
   * Typically used with {@link #getDirectory} to create file-system based entries.
   */
  String getName();

  /**
   * Setting to append to the JDBC URL.
   */
  Map<String,String> getSettings();

  /**
   * Credentials used for the first probe connection and for every pooled connection opened by
   * H2Database.
   */
  String getUserName();

  String getPassword();
}
