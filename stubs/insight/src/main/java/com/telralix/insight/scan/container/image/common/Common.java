// Stand-in for the container-image scanner's Common constants (outside scanner library): release code names.
package com.telralix.insight.scan.container.image.common;

import java.util.Map;

public final class Common
{
  /**
   * Debian code name to major release.
   */
  public static final Map<String, String> DEBIAN_RELEASES_MAPPING = Map.ofEntries(
      Map.entry("squeeze", "6"), Map.entry("wheezy", "7"), Map.entry("jessie", "8"), Map.entry("stretch", "9"),
      Map.entry("buster", "10"), Map.entry("bullseye", "11"), Map.entry("bookworm", "12"), Map.entry("trixie", "13"),
      Map.entry("forky", "14"), Map.entry("sid", "unstable"));

  /**
   * Ubuntu code name to release.
   */
  public static final Map<String, String> UBUNTU_RELEASES_MAPPING = Map.ofEntries(
      Map.entry("precise", "12.04"), Map.entry("trusty", "14.04"), Map.entry("xenial", "16.04"),
      Map.entry("bionic", "18.04"), Map.entry("focal", "20.04"), Map.entry("jammy", "22.04"),
      Map.entry("lunar", "23.04"), Map.entry("mantic", "23.10"), Map.entry("noble", "24.04"),
      Map.entry("oracular", "24.10"), Map.entry("plucky", "25.04"));

  private Common() {
  }
}
