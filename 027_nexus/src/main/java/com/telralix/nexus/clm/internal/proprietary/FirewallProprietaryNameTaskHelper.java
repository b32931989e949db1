package com.telralix.nexus.clm.internal.proprietary;

import java.util.Set;
import java.util.stream.Stream;

import org.sonatype.nexus.repository.Repository;

import static java.util.stream.Collectors.toSet;

public class FirewallProprietaryNameTaskHelper
{
  /**
   * Formats in this set always report by component name, even when the component carries a
   * namespace.
   */
  private static final Set<String> namedFormats = Stream.of("apt", "conda", "r", "conan", "pypi", "rubygems").collect(toSet());

  /**
   * Based on the component format, and whether the component has a namespace, either use the component name or its namespace
   */
  public static boolean shouldUseGroupOrNamespace(final String repositoryFormat, final String componentNamespace) {
    if (namedFormats.contains(repositoryFormat)) {
      return false;
    }
    else if (componentNamespace != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Determines if the task should be applied based on if the repository format is supported by IQ
   * and does not exclude proprietary name submission
   */
  public static boolean taskAppliesToRepository(Repository repository) {
    String format = repository.getFormat().getValue();
    // These formats never take part, whatever their proprietary flag.
    if ("raw".equals(format) || "gitlfs".equals(format) || "docker".equals(format)) {
      return false;
    }
    else if (!FirewallProprietaryNameTaskManager.isProprietaryFlagged(repository)) {
      return false;
    }

    return true;
  }
}
