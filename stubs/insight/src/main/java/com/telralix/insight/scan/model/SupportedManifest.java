// Stand-in for the scanner's SupportedManifest (outside scanner library): manifest file patterns it reads.
package com.telralix.insight.scan.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public final class SupportedManifest
{
  private static final Collection<String> LISTING = Collections.unmodifiableList(Arrays.asList(
      "pom.xml", "package.json", "package-lock.json", "npm-shrinkwrap.json", "yarn.lock", "pnpm-lock.yaml",
      "requirements.txt", "Pipfile.lock", "poetry.lock", "go.sum", "Gemfile.lock", "composer.lock", "Cargo.lock",
      "Package.resolved", "packages.config", "*.deps.json", "conanfile.txt"));

  private SupportedManifest() {
  }

  public static Collection<String> getListing() {
    return LISTING;
  }
}
