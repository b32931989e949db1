/*
 * Parses the OData dependency text that NugetPackageUtils builds into V3 dependency groups, one
 * per distinct framework in first-seen order, with registration links under the given repository
 * URL.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.Dependency;
import com.telralix.nexus.repository.nuget.v3.models.DependencyGroup;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the OData dependency list of a package ("id:range:framework|...") into V3 dependency groups, one per
 * target framework, each dependency pointing at its registration index in the repository.
 */
public final class FrameworkNameUtils
{
  private FrameworkNameUtils() {
  }

  public static List<DependencyGroup> parseDependencyGroups(final String dependencies, final String repositoryUrl) {
    Map<String, DependencyGroup> groups = new LinkedHashMap<>();
    // Blank input yields an empty, modifiable list.
    if (StringUtils.isBlank(dependencies)) {
      return new ArrayList<>();
    }
    for (String entry : dependencies.split("\\|")) {
      // The -1 limit keeps trailing empty fields: "A:1.0:" gives three parts with an empty
      // framework, which, like a missing one, lands in the null-framework group.
      String[] parts = entry.split(":", -1);
      String framework = parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null;
      DependencyGroup group = groups.computeIfAbsent(String.valueOf(framework), key -> {
        DependencyGroup created = new DependencyGroup();
        created.setTargetFramework(framework);
        return created;
      });
      // An entry with an empty id, such as "::net45" from an empty group, only creates its group,
      // so a framework with no dependencies still appears.
      if (!parts[0].isEmpty()) {
        Dependency dependency = new Dependency();
        dependency.setId(parts[0]);
        dependency.setRange(parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null);
        dependency.setRegistration(NugetV3ProxyUtil.joinPath(repositoryUrl, "/v3/registration/",
            parts[0].toLowerCase(Locale.ENGLISH), "index.json"));
        group.getDependencies().add(dependency);
      }
    }
    return new ArrayList<>(groups.values());
  }
}
