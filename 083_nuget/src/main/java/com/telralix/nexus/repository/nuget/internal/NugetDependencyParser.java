package com.telralix.nexus.repository.nuget.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class NugetDependencyParser
    extends ComponentSupport
{
  /**
   * Parses a dependency string, extracting and returning package IDs.
   * Dependency format is expected to be "id:version|id2:version2".
   *
   * @param dependencies the dependency string to parse.
   * @return a {@link Set} of package IDs extracted from the dependency string. Returns an empty set
   *         if the input string is null, empty, or contains no valid dependencies.
   */
  public Set<String> parseDependencyPackageIds(@Nullable String dependencies) {
    if (dependencies == null || dependencies.trim().isEmpty()) {
      return Collections.emptySet();
    }

    Set<String> packageIds = new HashSet<>();
    String[] dependencyPairs = dependencies.split("\\|");
    for (String pair : dependencyPairs) {
      // Blank entries are skipped, so "A:1||B:2" still gives {A, B}.
      if (!pair.trim().isEmpty()) {
        int colonIndex = pair.indexOf(':');
        // Entries with no colon, or a colon at index 0, are dropped. For example, "A:1.0| B
        // :2|C|:3" gives {A, B}. Duplicate ids collapse in the set.
        if (colonIndex > 0) {
          String packageId = pair.substring(0, colonIndex).trim();
          if (!packageId.isEmpty()) {
            packageIds.add(packageId);
          }
        }
      }
    }
    return packageIds;
  }
}
