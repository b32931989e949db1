package com.telralix.nexus.repository.golang;

/**
 * Kinds of Go module proxy assets: the module zip, its go.mod, its version info, the latest version, and the list
 * of versions.
 */
public enum AssetKind
{
  PACKAGE,
  MODULE,
  INFO,
  LATEST,
  LIST
}
