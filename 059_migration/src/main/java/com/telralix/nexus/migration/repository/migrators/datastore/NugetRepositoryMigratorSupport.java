/*
 * Base for nuget migrators that records each change as one component, keyed by package id and
 * version, with a single asset named "/id/version". recordMetadata goes through getOrCreateAsset.
 * That method saves the asset, turns the change's upper-case nuget attributes into snake-case
 * ones, and takes dependencies from the ingested package when a temp blob exists. It then overlays
 * the result on the asset. Deletion parses id and version from the change path.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.google.common.base.Joiner;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.migration.repository.migrators.NugetMigratorHelper;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AttributeOperation;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class NugetRepositoryMigratorSupport
    extends DatastoreRepositoryMigratorSupport
{

  /**
   * Key of the nuget child map in change attributes and of the asset's attribute section; the
   * hosted subclass reads it too.
   */
  static final String NUGET = "nuget";

  @Override
  protected @Nullable Asset getIngestedContent(final ChangeEntryXO change) throws IOException {
    // Looks the asset up by the "/id/version" name built from component coordinates, not by the
    // change path, and returns null when it is absent.
    return assets().path(getAssetName(change)).find().orElse(null);
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return NugetPackageUtils.HASH_ALGORITHMS;
  }

  @Override
  protected void delete(final ChangeEntryXO change) throws IOException {
    NugetContentFacet contentFacet = getRepository().facet(NugetContentFacet.class);
    if (change.getChange() != null) {
      String path = change.getChange().getPath();
      // One leading slash is removed, and the first two segments are taken as id and version.
      // "/Foo.Lib/1.0.0" deletes package "Foo.Lib", version "1.0.0". A path with fewer than two
      // segments throws ArrayIndexOutOfBoundsException.
      String[] splitPath = removeStartSlash(path).split("/");
      String packageId = splitPath[0];
      String version = splitPath[1];
      contentFacet.delete(packageId, version);
      log.debug("Deleting package while migration: {}", path);
    }
  }

  @Override
  protected void recordMetadata(final ChangeEntryXO change) throws IOException {
    getOrCreateAsset(change);
  }

  protected FluentAsset getOrCreateAsset(final ChangeEntryXO change) {
    NugetPackageCoords coords = nugetCoords(change);
    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);

    NestedAttributesMap data = change.getChange().getAsset().attributes().child(NUGET);
    FluentComponent component = contentFacet.components().name(coords.getId()).version(coords.getVersion()).getOrCreate();
    // The asset is saved before its attributes are built, so it already exists if reading the
    // package metadata later fails.
    FluentAsset asset = component.asset(getAssetName(change)).save();

    Map<String, Object> assetAttributes = extractFormatAttributes(data);

    // Take the dependencies from the package metadata if the blob was ingested
    try (TempBlob tempBlob = getTempBlob(change)) {
      if (tempBlob != null) {
        Map<String, String> metadata = NugetMigratorHelper.getMetadata(tempBlob, change);
        // With a temp blob, the metadata's dependencies replace the value copied from the change
        // attributes. If the metadata has no DEPENDENCIES entry, null is stored.
        String dependencies = metadata.get("DEPENDENCIES");
        assetAttributes.put("dependencies", dependencies);
      }
    }
    asset.attributes(AttributeOperation.OVERLAY, NUGET, assetAttributes);
    return asset;
  }

  /**
   * Copies each known upper-case attribute to its snake-case key. Keys without a source value get
   * null, except the three dates.
   */
  private Map<String, Object> extractFormatAttributes(final NestedAttributesMap data) {
    Map<String,Object> nugetAttributes = new HashMap<>();
    nugetAttributes.put("authors", data.get("AUTHORS"));
    nugetAttributes.put("copyright", data.get("COPYRIGHT"));
    nugetAttributes.put("dependencies", data.get("DEPENDENCIES"));
    nugetAttributes.put("description", data.get("DESCRIPTION"));
    nugetAttributes.put("gallery_details_url", data.get("GALLERYDETAILSURL"));
    nugetAttributes.put("icon_url", data.get("ICONURL"));
    nugetAttributes.put("id", data.get("ID"));
    nugetAttributes.put("is_prerelease", data.get("ISPRERELEASE"));
    nugetAttributes.put("language", data.get("LANGUAGE"));
    nugetAttributes.put("license", data.get("LICENSE"));
    nugetAttributes.put("license_type", data.get("LICENSETYPE"));
    nugetAttributes.put("license_url", data.get("LICENSEURL"));
    nugetAttributes.put("location", data.get("LOCATION"));
    nugetAttributes.put("package_hash", data.get("PACKAGEHASH"));
    nugetAttributes.put("package_hash_algorithm", data.get("PACKAGEHASHALGORITHM"));
    // coerce undefined value of PACKAGE_SIZE field to null (instead of having an exception)
    Number pkgSizeNum = data.get("PACKAGESIZE", Number.class);
    nugetAttributes.put("package_size", pkgSizeNum == null ? null : pkgSizeNum.longValue());
    nugetAttributes.put("project_url", data.get("PROJECTURL"));
    nugetAttributes.put("release_notes", data.get("RELEASENOTES"));
    nugetAttributes.put("report_abuse_url", data.get("REPORTABUSEURL"));
    nugetAttributes.put("require_license_acceptance", data.get("REQUIRELICENSEACCEPTANCE", Boolean.class));
    nugetAttributes.put("summary", data.get("SUMMARY"));
    nugetAttributes.put("tags", data.get("TAGS"));
    nugetAttributes.put("title", data.get("TITLE"));
    nugetAttributes.put("version", data.get("VERSION"));
    nugetAttributes.put("min_client_version", data.get("MINCLIENTVERSION"));
    nugetAttributes.put("download_count", data.get("DOWNLOADCOUNT"));
    nugetAttributes.put("version_download_count", data.get("VERSIONDOWNLOADCOUNT"));

    nugetAttributes.put("created", getDatetime(data, "CREATED"));
    nugetAttributes.put("published", getDatetime(data, "PUBLISHED"));
    nugetAttributes.put("last_updated", getDatetime(data, "LASTUPDATED"));

    updateDerivedFields(data, nugetAttributes);

    return nugetAttributes;
  }

  private void updateDerivedFields(final NestedAttributesMap data, final Map<String, Object> nugetAttributes) {
    // Keywords join ID, TITLE, DESCRIPTION, TAGS and AUTHORS with spaces, skipping nulls, and are
    // lowercased in the default locale. ID "Foo.Lib", DESCRIPTION "Parses text" and AUTHORS
    // "team", with the rest null, give "foo.lib parses text team".
    Joiner joiner = Joiner.on(" ").skipNulls();
    String keywords = joiner.join(data.get("ID"), data.get("TITLE"), data.get("DESCRIPTION"), data.get("TAGS"), data.get("AUTHORS"));
    nugetAttributes.put("keywords", keywords.toLowerCase());
    // name_order joins title then id with no separator, treating a missing one as empty, and
    // lowercases in English. TITLE "Foo Lib" and ID "Foo.Lib" give "foo libfoo.lib".
    String title = data.get("TITLE", String.class, "");
    String id = data.get("ID", String.class, "");
    String value = title + id;
    nugetAttributes.put("name_order", value.toLowerCase(Locale.ENGLISH));
  }

  private NugetPackageCoords nugetCoords(final ChangeEntryXO change) {
    String packageId = change.getChange().getComponent().getName();
    String version = change.getChange().getComponent().getVersion();
    return new NugetPackageCoords(packageId, version);
  }

  @Override
  protected String getAssetName(final ChangeEntryXO change) {
    // Id "Foo.Lib" and version "1.0.0" give "/Foo.Lib/1.0.0", the name used for both lookup and
    // creation.
    NugetPackageCoords coords = nugetCoords(change);
    return String.format("/%s/%s", coords.getId(), coords.getVersion());
  }

  /**
   * Strips at most one leading slash, so "//a" becomes "/a".
   */
  private String removeStartSlash(String path) {
    String pathWithoutLeadingSlash = path;
    if (path.startsWith("/")) {
      pathWithoutLeadingSlash = path.substring(1);
    }
    return pathWithoutLeadingSlash;
  }

  /**
   * A missing date falls back to the current time at the call, so a package without CREATED gets
   * the migration moment.
   */
  private String getDatetime(final NestedAttributesMap attributes, final String key) {
    Long now = DateTime.now().getMillis();
    return ODataFeedUtils.datetime(attributes.get(key, Long.class, now));
  }

}
