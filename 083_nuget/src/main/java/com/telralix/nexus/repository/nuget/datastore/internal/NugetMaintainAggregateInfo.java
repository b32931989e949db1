/*
 * Recomputes, for each NuGet package name, which component version is the latest release and which
 * is the absolute latest including prereleases. It writes those flags into each asset's nuget
 * format attributes and defaults missing download counts to zero. The overloads taking a
 * repository look up components through NugetContentFacet and hand them to the iterable overload,
 * which groups them by name, merges assets of equal versions, sorts components into
 * version-ordered release and all-version sets, and updates assets only where a value differs.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.collect.Sets;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.aether.util.version.GenericVersionScheme;
import org.eclipse.aether.version.InvalidVersionSpecificationException;
import org.eclipse.aether.version.Version;
import org.eclipse.aether.version.VersionScheme;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AttributeOperation;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.utils.FormatAttributesUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetMaintainAggregateInfo
{
  /**
   * Orders components by parsing their version strings with the Aether generic scheme; a version
   * that cannot be parsed surfaces as an unchecked RuntimeException.
   */
  private static class ComponentVersionComparator implements Comparator<FluentComponent> {

    private static final VersionScheme SCHEME = new GenericVersionScheme();

    @Override
    public int compare(FluentComponent o1, FluentComponent o2) {
      try {
        Version v1 = SCHEME.parseVersion(o1.version());
        Version v2 = SCHEME.parseVersion(o2.version());
        return v1.compareTo(v2);
      }
      catch (InvalidVersionSpecificationException e) {
        // throw runtime because of overriding method does not throw checked exceptions
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Comparator that orders components by their version.
   */
  public static final Comparator<FluentComponent> VERSION_COMPARATOR = new ComponentVersionComparator();

  /**
   * Components for all given ids are collected into one list and grouped by name later, so ids
   * resolving to the same name are handled together.
   */
  public void maintainAggregateInfo(final Repository repository, final Iterable<String> packageIds) {
    List<FluentComponent> components = StreamSupport.stream(packageIds.spliterator(), false)
        .flatMap(packageId -> repository.facet(NugetContentFacet.class).findComponents(packageId)
            .stream())
        .collect(Collectors.toList());
    maintainAggregateInfo(components);
  }

  public void maintainAggregateInfo(final Repository repository,
                                    final org.sonatype.nexus.repository.content.Component component)
  {
    // Reloads every component sharing the given component's name so the flags are recomputed over
    // all its versions, not only the one passed in.
    List<FluentComponent> components = repository
        .facet(NugetContentFacet.class).findComponents(component.name());
    maintainAggregateInfo(components);
  }

  public void maintainAggregateInfo(final Iterable<FluentComponent> iterable) {
    Map<String, List<FluentComponent>> groupByNameComponents = StreamSupport.stream(iterable.spliterator(), false)
        .collect(Collectors.groupingBy(component -> component.name()));

    for (Map.Entry<String, List<FluentComponent>> entry : groupByNameComponents.entrySet()) {
      List<FluentComponent> components = entry.getValue();

      // Both sets use the version comparator, so components whose versions compare equal collapse
      // to one entry; the merged asset map below still reaches all their assets.
      SortedSet<FluentComponent> releases = Sets.newTreeSet(VERSION_COMPARATOR);
      SortedSet<FluentComponent> allReleases = Sets.newTreeSet(VERSION_COMPARATOR);
      // Keys are version strings and duplicate versions merge by union, e.g. two components at
      // 1.0.0 with assets [a] and [b] give 1.0.0 -> [a, b].
      Map<String, Collection<FluentAsset>> assetsPerComponentsVersions = components.stream()
          // use trick to prevent exceptions on duplicates versions, otherwise exception java.lang.IllegalStateException: Duplicate key would throw
          .collect(Collectors.toMap(org.sonatype.nexus.repository.content.Component::version, FluentComponent::assets,
              CollectionUtils::union));

      // classify components as releases, and all
      classifyComponents(components, assetsPerComponentsVersions, releases, allReleases);

      // last() is the highest version: with 1.0.0, 1.1.0 and prerelease 2.0.0-beta, latest is
      // 1.1.0 and absolute latest is 2.0.0-beta; if every version is a prerelease, latest is null
      // and no asset gets is_latest_version true.
      FluentComponent latestVersion = releases.isEmpty() ? null : releases.last();
      FluentComponent absoluteLatestVersion = allReleases.isEmpty() ? null : allReleases.last();
      updateAssetAttributes(allReleases, assetsPerComponentsVersions, latestVersion, absoluteLatestVersion);
    }
  }

  private static void updateAssetAttributes(final SortedSet<FluentComponent> allReleases,
                                            final Map<String, Collection<FluentAsset>> assetsPerComponentsVersions,
                                            final FluentComponent latestVersion,
                                            final FluentComponent absoluteLatestVersion)
  {
    // Only components in allReleases are visited, so a version with no assets, which
    // classification never adds, is skipped.
    allReleases
        .forEach(component ->
            assetsPerComponentsVersions.get(component.version()).forEach(fluentAsset -> {
                  Map<String, Object> attributes = FormatAttributesUtils.getFormatAttributes(fluentAsset);
                  boolean latest = component.equals(latestVersion);
                  boolean absoluteLatest = component.equals(absoluteLatestVersion);

                  boolean needsUpdate = false;
                  // A key that is missing or holds a non-Boolean counts as changed and is
                  // rewritten.
                  if (isAttributeChanged("is_latest_version", attributes, latest)) {
                    attributes.put("is_latest_version", latest);
                    needsUpdate = true;
                  }
                  if (isAttributeChanged("is_absolute_latest_version", attributes, absoluteLatest)) {
                    attributes.put("is_absolute_latest_version", absoluteLatest);
                    needsUpdate = true;
                  }
                  // Counts are set to 0 only when absent or null; existing counts are left as they
                  // are.
                  if (attributes.get("download_count") == null) {
                    attributes.put("download_count", 0);
                    needsUpdate = true;
                  }
                  if (attributes.get("version_download_count") == null) {
                    attributes.put("version_download_count", 0);
                    needsUpdate = true;
                  }
          // Writing is skipped when nothing changed, so rerunning over unchanged data writes no
          // attributes.
          if (needsUpdate) {
                    fluentAsset.attributes(AttributeOperation.OVERLAY, "nuget", attributes);
                  }
                }
            ));
  }

  private static void classifyComponents(final List<FluentComponent> components,
                                         final Map<String, Collection<FluentAsset>> assetsPerComponentsVersions,
                                         final SortedSet<FluentComponent> releases,
                                         final SortedSet<FluentComponent> allReleases) {
    components
        .forEach(component ->
            assetsPerComponentsVersions.get(component.version()).forEach(fluentAsset -> {
                  Map<String, Object> attributes = FormatAttributesUtils.getFormatAttributes(fluentAsset);
                  // is_prerelease defaults to false when missing; a present value must be a
                  // Boolean for the cast to succeed.
                  boolean isPreRelease = (boolean) attributes.getOrDefault("is_prerelease", false);
                  if (!isPreRelease) {
                    // A component joins releases if any asset of its version is not flagged
                    // prerelease, and joins allReleases once its version has at least one asset.
                    releases.add(component);
                  }
                  allReleases.add(component);
                }
            ));
  }


  /**
   * Treats a version as prerelease when its first '-' is past index 0 and before any '+':
   * 1.0.0-beta is true, 1.0.0+build-5 is false since '+' comes first, and -1.0 is false.
   */
  public boolean isPreRelease(final String version) {
    int prereleaseIdx = version.indexOf('-');
    int metadataIdx = version.indexOf('+');

    if (prereleaseIdx > 0 && (metadataIdx == -1 || prereleaseIdx < metadataIdx)) {
      return true;
    }

    return false;
  }

  private static boolean isAttributeChanged(final String key,
                                            final Map<String, Object> attributes,
                                            final boolean current) {
    Object value = attributes.get(key);
    if (value instanceof Boolean && (Boolean) value == current) {
      return false;
    }
    return true;
  }
}
