package com.telralix.nexus.db.migrator.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The database folder the migrator works in (setting orient_folder): the H2 target file is created there.
 */
@Component
public class PathQualifier {

  private final String orientFolderPath;

  public PathQualifier(@Value("${orient_folder}") String orientFolderPath) {
    this.orientFolderPath = orientFolderPath;
  }

  public String getOrientFolderPath() {
    return orientFolderPath;
  }
}
