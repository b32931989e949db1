package com.telralix.insight.scan.file;

import com.telralix.insight.scan.hash.HashType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Settings of a file scan.
 */
public class Config
{
  /**
   * The hash types the digester computes for each file.
   */
  public Set<HashType> hashTypes = EnumSet.of(HashType.CONTENT);

  /**
   * Whether every file gets a SHA-256 (AI model files always do).
   */
  public boolean includeSha256;
}
