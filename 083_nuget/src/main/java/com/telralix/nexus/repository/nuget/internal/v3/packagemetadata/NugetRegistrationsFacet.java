/*
 * Serves NuGet v3 registration metadata (a package's index, one leaf and one catalog entry) built
 * from the "nuget" attributes of stored components. A request for an index first looks for a
 * cached JSON asset under the lowercased package id. On a miss it gathers every component with
 * that id, turns each into a page leaf, sorts them by version into one page and stores the
 * serialized result as that asset. Asynchronous component events in the same repository delete the
 * cached asset, so the next request rebuilds it.
 */
package com.telralix.nexus.repository.nuget.internal.v3.packagemetadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SemVerComparator;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SemVerLeafComparator;
import com.telralix.nexus.repository.nuget.odata.FrameworkNameUtils;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.PageLeafCatalogEntry;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.event.component.ComponentEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Facet.Exposed
@Component
@Scope("prototype")
public class NugetRegistrationsFacet
    extends FacetSupport
    implements EventAware.Asynchronous
{

  /**
   * Writes the index to the cache and reads it back, so the stored JSON must round-trip through
   * RegistrationIndex.
   */
  private final ObjectMapper mapper;

  @Autowired
  public NugetRegistrationsFacet(final ObjectMapper mapper) {
    this.mapper = Objects.requireNonNull(mapper);
  }

  /**
   * Returns empty when no component for the id has an asset. Otherwise it returns the cached index
   * or a freshly built one.
   */
  public Optional<RegistrationIndex> getRegistrationIndex(final String packageId) {
    Objects.requireNonNull(packageId);
    Repository repository = getRepository();

    Optional<RegistrationIndex> maybeRegistrationIndex = getCachedRegistrationIndex(packageId);

    if (maybeRegistrationIndex.isPresent()) {
      return maybeRegistrationIndex;
    }

    maybeRegistrationIndex = buildRegistrationIndex(packageId);

    // A failed store is only logged and the built index is still returned; with no cached asset
    // the next call rebuilds it.
    maybeRegistrationIndex.ifPresent(registrationIndex -> {
      try (StringPayload payload = new StringPayload(mapper.writeValueAsString(registrationIndex),
          "application/json")) {
        storePayload(payload, registrationIndexName(packageId));
      }
      catch (IOException e) {
        log.error("Unable to store registration index for package: {} in repository: {}",
            packageId, repository.getName());
      }
    });

    return maybeRegistrationIndex;
  }

  /**
   * The leaf id and package content URL use the lowercased id and version. For id "Foo.Bar" and
   * version "1.0.0-Beta", the content path segments are "foo.bar", "1.0.0-beta" and
   * "foo.bar.1.0.0-beta.nupkg".
   */
  public Optional<RegistrationLeaf> getRegistrationLeaf(final NugetPackageCoords nugetPackageCoords) {

    return getComponent(nugetPackageCoords).map(it -> {
      String packageId = it.getId().toLowerCase();
      String packageVersion = it.getVersion().toLowerCase();

      RegistrationLeaf registrationLeaf = new RegistrationLeaf();

      String id = NugetRegistrationsUtils.registrationPageLeafId(getRepository().getUrl(), packageId, packageVersion);
      registrationLeaf.setId(id);
      registrationLeaf.setPackageContent(NugetV3ProxyUtil.joinPath(getRepository().getUrl(), "/v3/content/", packageId,
          packageVersion, packageId + "." + packageVersion + ".nupkg"));

      return registrationLeaf;
    });
  }

  /**
   * Empty when the component is missing or has no asset. createCatalogEntry throws if the
   * attributes lack "id" or "version".
   */
  public Optional<PageLeafCatalogEntry> getPageLeafCatalogEntry(final NugetPackageCoords nugetPackageCoords) {
    return getComponent(nugetPackageCoords).map(it -> {
      NestedAttributesMap formatAttributes = it.getFormatAttributes();
      return createCatalogEntry(formatAttributes);
    });
  }

  /**
   * The TreeSet with the version comparator makes leaves come out in ascending version order.
   * Leaves whose versions compare as equal collapse into the first one added.
   */
  private Set<PageLeaf> getPageLeafs(final String packageId) {
    Collection<ComponentContainer> packages = getComponents(packageId);

    return packages.stream()
        .map(it -> {
            NestedAttributesMap formatAttributes = it.getFormatAttributes();
            String packageIdLower = it.getId().toLowerCase();
            String packageVersionLower = it.getVersion().toLowerCase();

            PageLeaf leaf = new PageLeaf();

            String repositoryUrl = getRepository().getUrl();

            leaf.setId(NugetRegistrationsUtils.registrationPageLeafId(repositoryUrl, packageIdLower,
                packageVersionLower));
            leaf.setPackageContent(NugetV3ProxyUtil
                .joinPath(repositoryUrl, "/v3/content/", packageIdLower, packageVersionLower,
                    packageIdLower + "." + packageVersionLower + ".nupkg"));
            leaf.setCatalogEntry(createCatalogEntry(formatAttributes));

            return leaf;
          }
        ).collect(Collectors.toCollection(() -> new TreeSet<>(NugetV3SemVerLeafComparator.INSTANCE)));
  }

  /**
   * Builds an index holding a single page that contains every leaf, and returns empty when no leaf
   * exists.
   */
  private Optional<RegistrationIndex> buildRegistrationIndex(final String packageId) {
    Objects.requireNonNull(packageId);

    Set<PageLeaf> pageLeaves = getPageLeafs(packageId);

    if (pageLeaves.isEmpty()) {
      return Optional.empty();
    }

    Repository repository = getRepository();

    // create the page
    RegistrationPage page = new RegistrationPage();
    page.setParent(NugetRegistrationsUtils.registrationPageParent(repository.getUrl(), packageId));
    page.getLeaves().addAll(pageLeaves);
    // The count reflects the leaves left after the TreeSet dropped equal versions.
    page.setCount(page.getLeaves().size());

    // Versions come from the catalog entry's "version" attribute in its stored case, not from the
    // lowercased leaf ids.
    Set<String> versions =
        pageLeaves.stream().map(pageLeaf -> pageLeaf.getCatalogEntry()).map(pageLeafCatalogEntry -> pageLeafCatalogEntry
            .getVersion()).collect(Collectors.toSet());

    // The set is non-empty here because pageLeaves was checked, so min and max cannot throw for an
    // empty collection.
    page.setLower(Collections.min(versions, NugetV3SemVerComparator.INSTANCE));
    page.setUpper(Collections.max(versions, NugetV3SemVerComparator.INSTANCE));

    // The page id is the parent URL with "#page", followed by the lowercased lower and upper
    // versions as further path parts.
    page.setId(NugetV3ProxyUtil
        .joinPath(page.getParent() + "#page", page.getLower().toLowerCase(), page.getUpper().toLowerCase()));

    // create the index
    RegistrationIndex index = new RegistrationIndex();
    // Every stored package's versions go into one page, so the page count is fixed at 1.
    index.setCount(1);
    index.setPages(Collections.singletonList(page));

    return Optional.of(index);
  }

  /**
   * The id is lowercased so that lookups, stores and invalidation all hit the same cache path
   * whatever the caller's case. Callers add the leading slash.
   */
  private String registrationIndexName(final String packageId) {
    return NugetV3ProxyUtil.joinPath("/v3/registration/", packageId.toLowerCase(), "index.json");
  }

  private PageLeafCatalogEntry createCatalogEntry(final NestedAttributesMap formatAttributes) {
    PageLeafCatalogEntry entry = new PageLeafCatalogEntry();

    // Both values must exist or require throws. They are used only for the resourceId; the entry's
    // own id and version below keep their stored case and default to "".
    String lowerId = formatAttributes.require("id").toString().toLowerCase();
    String lowerVersion = formatAttributes.require("version").toString().toLowerCase();

    String repositoryUrl = getRepository().getUrl();

    entry
        .setResourceId(NugetV3ProxyUtil.joinPath(repositoryUrl, "/v3/catalog/", lowerId + "." + lowerVersion + ".json"));

    entry.setAuthors(Collections.singletonList(formatAttributes.get("authors", "")
        .toString()));
    entry.setDependencyGroups(FrameworkNameUtils.parseDependencyGroups(formatAttributes.get("dependencies", "")
        .toString(), repositoryUrl));
    entry.setDescription(formatAttributes.get("description", "")
        .toString());
    entry.setIconUrl(formatAttributes.get("icon_url", "")
        .toString());
    entry.setId(formatAttributes.get("id", "")
        .toString());
    // A license expression is set only when license_type is "expression"; otherwise the field
    // stays unset.
    if (formatAttributes.get("license_type", "")
        .equals("expression")) {
      entry.setLicenseExpression(formatAttributes.get("license", "")
          .toString());
    }
    entry.setLicenseUrl(formatAttributes.get("license_url", "")
        .toString());
    // Every entry is marked listed, whatever the attributes say.
    entry.setListed(true);
    entry.setMinClientVersion(formatAttributes.get("min_client_version", "")
        .toString());
    entry.setProjectUrl(formatAttributes.get("project_url", "")
        .toString());

    // "published" may be stored as a Date or a String. A Date becomes an ISO-8601 UTC string
    // through Instant.toString, and any other type leaves the field unset.
    Object published = formatAttributes.get("published");
    if (published instanceof Date) {
      entry.setPublished(Instant.ofEpochMilli(((Date) published).getTime()).toString());
    }
    else if (published instanceof String) {
      entry.setPublished((String) published);
    }

    // Defaults to false when the attribute is absent.
    entry.setRequireLicenseAcceptance(formatAttributes.get("require_license_acceptance", Boolean.class, false));
    entry.setSummary(formatAttributes.get("summary", "")
        .toString());
    entry.setTags(NugetRegistrationsUtils.parseTags(formatAttributes.get("tags", "")
        .toString()));
    entry.setTitle(formatAttributes.get("title", "")
        .toString());
    entry.setVersion(formatAttributes.get("version", "")
        .toString());

    return entry;
  }

  /**
   * Components without assets map to null and are filtered out, so they add no leaf.
   */
  private Collection<ComponentContainer> getComponents(final String name) {
    return getRepository()
        .facet(NugetContentFacet.class)
        .findComponents(name)
        .stream()
        .map(component -> {
          Optional<NestedAttributesMap> formatAttributesOptional = getFormatAttributes(component);

          if (!formatAttributesOptional.isPresent()) {
            return null;
          }

          NestedAttributesMap attributes = formatAttributesOptional.get();

          return new ComponentContainer(component.name(), component.version(), attributes);
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Optional.map turns a null result into an empty Optional, so a component without assets is
   * treated as not found.
   */
  private Optional<ComponentContainer> getComponent(final NugetPackageCoords coords) {
    return getRepository()
        .facet(NugetContentFacet.class)
        .findComponent(coords.getId(), coords.getVersion())
        .map(component -> {
          Optional<NestedAttributesMap> formatAttributesOptional = getFormatAttributes(component);

          if (!formatAttributesOptional.isPresent()) {
            return null;
          }

          NestedAttributesMap attributes = formatAttributesOptional.get();

          return new ComponentContainer(component.name(), component.version(), attributes);
        });
  }

  /**
   * Any read or parse failure is logged and yields null, which Optional.map turns into a cache
   * miss; the caller then rebuilds the index and overwrites the asset.
   */
  private Optional<RegistrationIndex> getCachedRegistrationIndex(final String packageId) {
    Repository repository = getRepository();
    return repository.facet(ContentFacet.class)
        .assets()
        .path(StringUtils.prependIfMissing(registrationIndexName(packageId), "/"))
        .find()
        .map(asset -> {
          try (InputStream is = asset.download().openInputStream()) {
            return mapper.readValue(is, RegistrationIndex.class);
          }
          catch (Exception e) {
            log.warn("Unable to read cached registration index for package: {} in repository: {}",
                packageId, repository.getName(), e);
          }

          return null;
        });
  }

  /**
   * Ingests the payload into a temporary blob hashed with the NuGet hash algorithms and saves it
   * at the given path with a leading slash. try-with-resources releases the temporary blob after
   * the save.
   */
  private void storePayload(final Payload payload, final String contentName) {
    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);
    try (TempBlob blob = contentFacet.blobs().ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      contentFacet.assets().path(StringUtils.prependIfMissing(contentName, "/")).blob(blob).save();
    }
  }

  /**
   * Only the first asset in the component's asset stream is used, and its "nuget" attribute
   * namespace supplies the format attributes.
   */
  private Optional<NestedAttributesMap> getFormatAttributes(final FluentComponent fluentComponent) {
    return fluentComponent
        .assets()
        .stream()
        .findFirst()
        .map(asset -> asset.attributes("nuget"));
  }

  /**
   * The method runs asynchronously and may run concurrently. Events without a repository, or from
   * a repository with another name, are ignored.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void invalidateCachedRegistrationIndexOnComponentEvent(final ComponentEvent event) {
    // The component name serves as the package id; registrationIndexName lowercases it, so this
    // matches the path used when caching.
    if (event.getRepository().map(Repository::getName).map(name -> name.equals(getRepository().getName())).orElse(false)) {
      // delete cached asset so can rebuild on next access
      getRepository().facet(ContentFacet.class)
          .assets()
          .path(StringUtils.prependIfMissing(registrationIndexName(event.getComponent().name()), "/"))
          .find()
          .ifPresent(FluentAsset::delete);
    }
  }

  /**
   * Holds a component's name and version in their stored case together with its "nuget" format
   * attributes; callers lowercase the values where a URL needs it.
   */
  public static class ComponentContainer {

    private final String id;

    private final String version;

    private final NestedAttributesMap formatAttributes;

    public ComponentContainer(final String id, final String version, final NestedAttributesMap formatAttributes) {
      this.id = id;
      this.version = version;
      this.formatAttributes = formatAttributes;
    }

    public String getId() {
      return id;
    }

    public String getVersion() {
      return version;
    }

    public NestedAttributesMap getFormatAttributes() {
      return formatAttributes;
    }
  }
}
