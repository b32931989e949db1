/*
 * Migrates npm change entries into a datastore repository, requesting only SHA-1 hashes for
 * ingested blobs. recordMetadata writes two assets per change. The first is a package root: JSON
 * serialized from the change's npm attributes after tarball URLs marked as generated on request
 * are rewritten. The second is a tarball asset on a component found or created by name, namespace
 * and version. Deletion branches on the path, and getIngestedContent finds an existing asset by
 * the change's path.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.repository.content.npm.NpmContentFacet;
import com.telralix.nexus.repository.npm.NpmAttributeUtil;
import com.telralix.nexus.repository.npm.NpmCoordinateUtil;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.singletonList;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Qualifier("npm")
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(pro = true, community = true)
public class NpmRepositoryMigrator
    extends DatastoreRepositoryMigratorSupport
{
  private static final String GENERATED_ON_REQUEST = "generated-on-request";
  private static final String TARBALL = "TARBALL";
  private static final String PACKAGE_ROOT = "PACKAGE_ROOT";
  private static final String NPM_FORMAT = "npm";

  /**
   * Static, so one mapper serves all prototype instances. AUTO_CLOSE_TARGET is disabled, so
   * writeValue leaves the writer open and the try-with-resources in bytes closes it.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  static {
    mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
  }

  private final NpmAttributeUtil npmAttributeUtil;

  @Inject
  public NpmRepositoryMigrator(final NpmAttributeUtil npmAttributeUtil) {
    this.npmAttributeUtil = checkNotNull(npmAttributeUtil);
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return Collections.singletonList(SHA1);
  }

  @Override
  protected void delete(final ChangeEntryXO change) throws IOException {
    // Changes without change details are ignored, so nothing is deleted or logged.
    if (change.getChange() != null) {
      String path = change.getChange().getPath();
      // Paths ending in ".tgz" remove the tarball asset and then its component, but only once the
      // component has no assets left. Any other path (a package root) removes only its asset.
      if (path.endsWith(".tgz")) {
        deleteComponent(change);
      }
      else {
        deleteTarball(change);
      }
      log.debug("Deleting package while migration: {}", path);
    }
  }

  /**
   * Returns true only when an asset exists at the change's path and its delete reports success. A
   * missing asset yields false, which stops deleteComponent from touching the component.
   */
  private boolean deleteTarball(final ChangeEntryXO change) {
    NpmContentFacet facet = getRepository().facet(NpmContentFacet.class);
    String path = change.getChange().getPath();
    return facet.assets().path(path).find().map(FluentAsset::delete).orElse(false);
  }

  private void deleteComponent(final ChangeEntryXO change) {
    boolean assetDeleted = deleteTarball(change);
    if (assetDeleted) {
      NpmContentFacet facet = getRepository().facet(NpmContentFacet.class);
      String path = getItemPath(change);
      String version = NpmCoordinateUtil.extractVersion(path);

      // The first '/' segment is the package name. For "@acme/widget/-/widget-1.2.0.tgz" the scope
      // becomes "acme" with the '@' dropped, and the name becomes the second segment, "widget". An
      // unscoped path leaves scope null, which is looked up as an empty namespace.
      String[] splitPath = path.split("/");
      String name = splitPath[0];
      String scope = null;
      int slashIndex = path.indexOf('/');
      if (name.startsWith("@") && slashIndex > -1) {
        scope = name.substring(1, slashIndex);
        name = splitPath[1];
      }
      facet.components().name(name).namespace(Strings.nullToEmpty(scope)).version(version).find()
          .ifPresent(this::deleteIfNoAssetsLeft);
    }
  }

  /**
   * The component survives while it still holds other assets, so deleting one tarball never
   * removes a version that has more content.
   */
  private void deleteIfNoAssetsLeft(final FluentComponent component) {
    if (component.assets().isEmpty()) {
      component.delete();
    }
  }

  @Override
  protected void recordMetadata(ChangeEntryXO change) throws IOException {
    NpmContentFacet contentFacet = getRepository().facet(NpmContentFacet.class);
    String name = change.getChange().getComponent().getName();
    String version = change.getChange().getComponent().getVersion();
    String namespace = change.getChange().getComponent().getGroup();
    NestedAttributesMap attributesMap = change.getChange().getAsset().attributes().child(NPM_FORMAT);

    // The package root is written first, so if writing it throws, no tarball asset is recorded for
    // the change.
    savePackageRoot(change, contentFacet);

    FluentComponent component = contentFacet.components()
        .name(name)
        .namespace(Strings.nullToEmpty(namespace))
        .version(version)
        .getOrCreate();
    // Tarball attributes come from the same npm attribute map through the injected utility, keyed
    // by the component version.
    Map<String, Object> assetAttributes = npmAttributeUtil.extractFormatAttributes(attributesMap, version);
    component.asset(getAssetName(change))
        .kind(TARBALL)
        .attributes(NPM_FORMAT, assetAttributes)
        .save();
  }

  @Override
  protected @Nullable Asset getIngestedContent(final ChangeEntryXO change) throws IOException {
    // Returns null when no asset exists at the change's path.
    String path = change.getChange().getPath();
    return assets().path(path).find().orElse(null);
  }

  /**
   * Save the package root containing all associated metadata
   */
  private void savePackageRoot(final ChangeEntryXO change, final NpmContentFacet contentFacet) throws IOException {
    String packageName = getPackageName(change);
    NestedAttributesMap packageRoot = change.getChange().getAsset().attributes().child(NPM_FORMAT);

    // The rewrite edits the attribute map in place before serialization, so the saved JSON carries
    // concrete tarball names.
    rewriteGeneratedOnRequestTarballUrls(packageRoot);

    byte[] bytes = bytes(packageRoot);
    // The JSON is ingested as a temporary blob hashed with SHA-1 and saved at the package name
    // path with kind PACKAGE_ROOT. The blob is closed once the save returns.
    try (TempBlob tempBlob =
        contentFacet.blobs().ingest(new ByteArrayInputStream(bytes), "application/json", singletonList(SHA1))) {
      assets().path(packageName)
          .kind(PACKAGE_ROOT)
          .blob(tempBlob)
          .save();
    }
  }

  /**
   * Rewrite property 'versions.${version}.dist.tarball' so that it is non-generic
   * where ${version} is an existing property/child node under 'versions'
   */
  private static void rewriteGeneratedOnRequestTarballUrls(final NestedAttributesMap packageRoot) {
    NestedAttributesMap versions = packageRoot.child("versions");

    // Only version entries whose value is a map are visited. For version "1.2.0" with name
    // "widget" and dist.tarball "generated-on-request", the tarball becomes "widget-1.2.0.tgz".
    // Other tarball values stay unchanged.
    for (String version : versions.keys()) {
      if (versions.get(version) instanceof Map) {
        NestedAttributesMap versionMetadata = versions.child(version);
        String name = versionMetadata.get("name", String.class);
        NestedAttributesMap distMetadata = versionMetadata.child("dist");
        if (GENERATED_ON_REQUEST.equals(distMetadata.get("tarball", String.class))) {
          distMetadata.set("tarball", String.format("%s-%s.tgz", name, version));
        }
      }
    }
  }

  /**
   * Writes the package root's backing map as UTF-8 JSON. The byte array is read inside the try,
   * before the writer closes, so it depends on the mapper having flushed the writer.
   */
  private static byte[] bytes(final NestedAttributesMap packageRoot) throws IOException {
    try (
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(byteArrayOutputStream, StandardCharsets.UTF_8))
    {
      mapper.writeValue(writer, packageRoot.backing());
      return byteArrayOutputStream.toByteArray();
    }
  }

  /**
   * Returns package name from change
   */
  private static String getPackageName(final ChangeEntryXO change) {
    // A null component name throws. Group "acme" with name "widget" gives "/@acme/widget", and
    // with no group the result is "/widget".
    String name = checkNotNull(change.getChange().getComponent().getName());
    String group = change.getChange().getComponent().getGroup();
    String packageName;
    if (group != null) {
      packageName = "/@" + group + "/" + name;
    }
    else {
      packageName = "/" + name;
    }
    return packageName;
  }
}
