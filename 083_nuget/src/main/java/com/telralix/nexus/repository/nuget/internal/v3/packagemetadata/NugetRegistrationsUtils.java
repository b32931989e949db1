package com.telralix.nexus.repository.nuget.internal.v3.packagemetadata;

import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class NugetRegistrationsUtils
{
  // trims every character other than letters, digits, underscores and dots from the start and end of a single tag;
  // tags are split on whitespace
  private static final Pattern TAG_TRIM_PATTERN = Pattern.compile("^[^\\w\\.]+|[^\\w\\.]+$");

  /**
   *
   * @param tagsAttrValue content of tag attribute (can be null)
   * @return list of distinct tags with leading and trailing special symbols trimmed
   */
  public static List<String> parseTags(String tagsAttrValue) {
    // Null or blank input gives an empty list. Splitting on single whitespace characters means a
    // run of whitespace yields an empty tag, which is dropped. E.g. "#foo, bar!" gives
    // "foo" and "bar".
    return StringUtils.isBlank(tagsAttrValue) ? Collections.emptyList() : Arrays
        .stream(tagsAttrValue.split("\\s"))
        .map(s -> TAG_TRIM_PATTERN.matcher(s).replaceAll(""))
        .filter(s -> !s.isEmpty())
        .distinct()
        .collect(Collectors.toList());
  }

  public static String registrationPageLeafId(final String repositoryUrl, final String componentName,
                                              final String componentVersion)
  {
    // Per-version leaf URL under "/v3/registration/", ending in the version plus ".json".
    return NugetV3ProxyUtil.joinPath(repositoryUrl, "/v3/registration/", componentName, componentVersion + ".json");
  }

  public static String registrationPageParent(final String repositoryUrl, final String componentName) {
    // Index URL of a package under the fixed "/v3/registration/" path.
    return NugetV3ProxyUtil.joinPath(repositoryUrl, "/v3/registration/", componentName, "index.json");
  }

  public static String registrationPageParent(final String repositoryUrl, final String componentName, final NugetServiceType serviceType) {
    // Same as above, but under the service type's own path instead of "/v3/registration/".
    return NugetV3ProxyUtil.joinPath(repositoryUrl, serviceType.getPath(), componentName, "index.json");
  }
}
