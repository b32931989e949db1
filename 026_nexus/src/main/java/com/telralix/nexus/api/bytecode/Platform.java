package com.telralix.nexus.api.bytecode;

/**
 * Facts about the operating system.
 */
public final class Platform
{
  public static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

  private Platform() {
  }
}
