package com.telralix.nexus.repository.golang.datastore.internal;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.telralix.nexus.repository.golang.AssetKind;
import com.telralix.nexus.repository.golang.datastore.GoContentFacet;
import com.telralix.nexus.repository.golang.internal.GoFormat;

import jakarta.inject.Inject;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Content of a Go repository, laid out as the Go module proxy protocol asks for it: "/{module}/@v/{version}.zip",
 * ".mod" and ".info" belong to the component of the module and version; "/{module}/@v/list" and
 * "/{module}/@latest" to no component. A path that does not fit its kind, or a version that is not a semantic
 * version with the "v" prefix, is refused.
 */
@Component
@Qualifier(GoFormat.NAME)
@Scope(SCOPE_PROTOTYPE)
public class GoContentFacetImpl
    extends ContentFacetSupport
    implements GoContentFacet
{
  private static final Pattern VERSIONED_PATH = Pattern.compile("^/(.+)/@v/([^/]+)\\.(zip|mod|info)$");

  private static final Pattern MODULE_PATH = Pattern.compile("^/(.+)/(@v/list|@latest)$");

  /**
   * A semantic version as Go modules take it, pseudo-versions and "+incompatible" included: "v1.2.3",
   * "v0.0.0-20200101000000-abcdef123456", "v2.0.0+incompatible".
   */
  private static final Pattern VERSION = Pattern.compile(
      "^v(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(-[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?(\\+[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?$");

  private static final Map<AssetKind, String> EXTENSIONS = Map.of(
      AssetKind.PACKAGE, "zip", AssetKind.MODULE, "mod", AssetKind.INFO, "info");

  private static final List<HashAlgorithm> HASHES = List.of(HashAlgorithm.SHA1, HashAlgorithm.SHA256);

  @Inject
  public GoContentFacetImpl(@Qualifier(GoFormat.NAME) final FormatStoreManager formatStoreManager) {
    super(formatStoreManager);
  }

  @Override
  public FluentAsset saveAsset(final String path, final Payload payload, final AssetKind kind) throws IOException {
    FluentAssetBuilder asset = assets().path(path).kind(kind.name());
    if (kind == AssetKind.LIST || kind == AssetKind.LATEST) {
      checkArgument(MODULE_PATH.matcher(path).matches(), "Not a Go module %s path: %s", kind, path);
    }
    else {
      Matcher versioned = VERSIONED_PATH.matcher(path);
      checkArgument(versioned.matches() && EXTENSIONS.get(kind).equals(versioned.group(3)),
          "Not a Go module %s path: %s", kind, path);
      checkArgument(VERSION.matcher(versioned.group(2)).matches(), "Invalid Go module version: %s",
          versioned.group(2));
      asset = asset.component(components().name(versioned.group(1)).version(versioned.group(2)).getOrCreate());
    }
    if (payload instanceof TempBlobPayload tempBlobPayload) {
      return asset.blob(tempBlobPayload.getTempBlob()).save();
    }
    try (TempBlob blob = blobs().ingest(payload, HASHES)) {
      return asset.blob(blob).save();
    }
  }
}
