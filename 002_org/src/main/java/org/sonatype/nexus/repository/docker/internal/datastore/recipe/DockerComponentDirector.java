/*
 * Decides how Docker components move between repositories and whether they may be redeployed.
 * Before a move, beforeMove walks the component's content breadth-first, starting from its
 * manifest addressed by digest. A manifest queues its listed child manifests, or, when it lists
 * none, its referenced blobs; each visited asset is then copied into the destination if that path
 * is absent there. Moving is refused for components whose docker attributes hold a layer id.
 * Redeploy is allowed beyond the default rule only for a "latest" version in a repository that
 * permits updating latest.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.group.deploy.GroupWriteFacet;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.director.ContentDirector;
import org.sonatype.nexus.repository.content.error.MissingAssetException;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("docker")
@Singleton
public class DockerComponentDirector
    implements ContentDirector
{
  /**
   * Takes the image name then a reference; for example, name "app" and digest d give
   * "/v2/app/manifests/d".
   */
  public static final String V2_MANIFESTS_PATH = "/v2/%s/manifests/%s";

  private final V2ManifestUtil v2ManifestUtil;

  private final RepositoryManager repositoryManager;

  @Inject
  public DockerComponentDirector(
      final V2ManifestUtil v2ManifestUtil,
      final RepositoryManager repositoryManager) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager); 
  }

  @Override
  public boolean allowMoveTo(final Repository destination) {
    return true;
  }

  @Override
  public boolean allowMoveTo(final FluentComponent component, final Repository destination) {
    // The repository-level checks always allow a move, so this attribute check is the only
    // component-level restriction.
    return !component.attributes().child("docker").contains("layerId");
  }

  @Override
  public boolean allowMoveFrom(final Repository source) {
    return true;
  }

  @Override
  public org.sonatype.nexus.repository.content.Component beforeMove(
      final org.sonatype.nexus.repository.content.Component component,
      final List<? extends Asset> assets,
      final Repository source,
      final Repository destination) 
  {

    // An asset is copied only after its children have been looked up, so a missing child aborts
    // the walk before its parent manifest reaches the destination.
    Queue<FluentAsset> queue = new LinkedList<>();
    queue.add(componentAssetByDigest(component, assets, source));
    while (!queue.isEmpty()) {
      FluentAsset asset = queue.remove();
      // Only assets of kind MANIFEST are parsed and expanded; blobs are copied without further
      // work.
      if ("MANIFEST".equals(asset.kind())) {
        V2Manifest manifest = parseManifest(asset, source);
        queue.addAll(manifestChildrenAssets(manifest, component, source));
      }
      maybeCopyAsset(asset, destination);
    }
    // The component is returned unchanged; this method only copies assets.
    return component;
  }

  @Override
  public boolean redeployAllowed(
      final Repository repository,
      final org.sonatype.nexus.repository.content.Component component) {
    // Denial happens only when the default rule denies and the latest exception does not apply.
    // For example, version "LATEST" in a repository that can update latest is allowed, while "1.0"
    // follows the default rule.
    if (!ContentDirector.super.redeployAllowed(repository, component) &&
        (!"latest".equalsIgnoreCase(component.version())
            || !repository.facet(DockerContentFacet.class).canUpdateLatest())) {
      return false;
    }
    return true;
  }

  private FluentAsset componentAssetByDigest(
      final org.sonatype.nexus.repository.content.Component component,
      final List<? extends Asset> assets,
      final Repository source) {
    // The component must have exactly one asset, its manifest; zero or several assets raise an
    // exception.
    if (assets.size() != 1) {
      throw new IllegalStateException(String.format(
          "Docker component must have exactly one asset; component: %s", component.name()));
    }
    Asset manifestAsset = assets.get(0);
    String manifestDigest =
        manifestAsset.attributes().child("docker").get("content_digest", String.class);
    if (manifestDigest == null) {
      throw new IllegalStateException(String.format(
          "Docker component asset must reference the manifest digest; component: %s, asset: %s",
          component.name(), manifestAsset.path()));
    }
    // The walk starts from the digest-addressed manifest path, not from the component asset's own
    // path.
    String pathByDigest = String.format(V2_MANIFESTS_PATH, component.name(), manifestDigest);
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    return sourceFacet.findAsset(pathByDigest).orElseThrow(() -> new IllegalStateException(String.format("Missing asset: %s", pathByDigest)));
  }

  @SneakyThrows
  private V2Manifest parseManifest(final FluentAsset manifestAsset, final Repository source) {
    String assetPath = manifestAsset.path();
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    Optional<Content> content = sourceFacet.get(assetPath);
    // Missing content raises IllegalStateException, and an IOException from reading or closing is
    // rethrown with the manifest path.
    try (Content manifestContent = content.orElseThrow(() -> new IllegalStateException(String.format("Failed to read manifest: %s", assetPath)))) {
      try (InputStream inputStream = manifestContent.openInputStream()) {
        // The supplier hands back the stream that is already open, so the manifest must be read
        // before the inner try closes it.
        return v2ManifestUtil.readManifest(
            () -> inputStream,
            "manifest",
            manifestContent.getContentType());
      }
    }
    catch (IOException e) {
      throw new IllegalStateException(String.format("Failed to read manifest: %s", manifestAsset.path()), e);
    }
  }

  private List<FluentAsset> manifestChildrenAssets(
      final V2Manifest manifest,
      final org.sonatype.nexus.repository.content.Component component,
      final Repository source) {
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    List<FluentAsset> children = new ArrayList<>();
    // Children are looked up in the order childrenPaths returns them, and the first missing one
    // throws.
    childrenPaths(manifest, component).forEach(path -> {
      FluentAsset asset = sourceFacet.findAsset(path)
          .orElseThrow(() -> new MissingAssetException(path,
              "docker",
              isWritableMember(source),
              source.getName(),
              component.name()));
      children.add(asset);
    });
    return children;
  }

  private boolean isWritableMember(final Repository source) {
    // Returns true when any repository's group write facet names the source as its writable
    // member. It runs only inside the orElseThrow lambda, so only when a child asset is missing.
    return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .map(repo -> repo.optionalFacet(GroupWriteFacet.class))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .map(GroupWriteFacet::getWritableMember)
        .filter(Objects::nonNull)
        .anyMatch(writableMember -> writableMember.getName().equals(source.getName()));
  }

  private void maybeCopyAsset(final FluentAsset asset, final Repository destination) {
    DockerContentFacet destinationFacet = destination.facet(DockerContentFacet.class);
    // The asset is ingested into a temp blob using Docker's hash algorithms before the existence
    // check; the temp blob is closed when the try block ends.
    try (TempBlob blob = destinationFacet.blobs().ingest(asset.download(), DockerFacetUtils.HASH_ALGORITHMS)) {
      Optional<FluentAsset> destinationAsset = destinationFacet.findAsset(asset.path());
      // An asset already present at the same path in the destination is left as it is, so content
      // shared between components is neither duplicated nor overwritten.
      if (!destinationAsset.isPresent()) {
        destinationFacet.assets()
            .path(asset.path())
            .kind(asset.kind())
            .blob(blob)
            .save()
            .withAttribute("docker", asset.attributes().child("docker").backing());
      }
    }
  }

  private List<String> childrenPaths(
      final V2Manifest manifest,
      final org.sonatype.nexus.repository.content.Component component) {
    List<String> childrenNames = new ArrayList<>();
    // For a manifest list, each listed digest becomes a child manifest path under the component's
    // name.
    manifest.getListedManifests()
        .forEach(digest -> childrenNames.add(String.format(V2_MANIFESTS_PATH, component.name(), digest)));
    // Referenced digests are used only when no manifests are listed; for example, digest d becomes
    // "/v2/-/blobs/d".
    if (manifest.getListedManifests().isEmpty()) {
      manifest.referencedDigests()
          .forEach(digest -> childrenNames.add(String.format("/v2/-/blobs/%s", digest)));
    }
    return childrenNames;
  }
}
