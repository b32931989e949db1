/*
 * Stand-in for the host's firewall API: the repository formats the policy server evaluates.
 */
package org.sonatype.nexus.capability.firewall;

import java.util.Arrays;

public enum FirewallSupportedFormat
{
  MAVEN2("maven2"),
  NPM("npm"),
  NUGET("nuget"),
  PYPI("pypi"),
  RUBYGEMS("rubygems"),
  DOCKER("docker"),
  GO("go"),
  CARGO("cargo"),
  COMPOSER("composer"),
  CONAN("conan"),
  HUGGINGFACE("huggingface");

  private final String value;

  FirewallSupportedFormat(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static String[] getValues() {
    return Arrays.stream(values()).map(FirewallSupportedFormat::getValue).toArray(String[]::new);
  }
}
