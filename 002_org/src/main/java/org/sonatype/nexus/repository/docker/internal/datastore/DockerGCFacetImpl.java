/*
 * Deletes unreferenced manifests and blobs of a Docker repository in passes over its assets. Every
 * asset with a component and a content digest seeds a breadth-first walk. The walk marks the
 * digest manifest that asset points to and every manifest it lists. Manifests without a component
 * that are outside that set are deleted next. Blob references are then gathered from the manifests
 * that remain, in this repository alone or in every Docker repository, and unreferenced blobs are
 * deleted. Every delete also requires the deploy time to lie before now minus the offset.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.inject.Inject;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.BLOBS_PREFIX;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.CONTENT_DIGEST;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.DOCKER;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.manifestPath;

/**
 * Garbage collection of a Docker hosted repository: the manifests no tag reaches (directly or through an image
 * index), then the blobs no remaining manifest names, each only when deployed before the offset. Unless asked
 * to skip it, a blob is also kept while a manifest of another Docker repository names it.
 */
@Component
@Scope("prototype")
public class DockerGCFacetImpl
    extends FacetSupport
    implements DockerGCFacet
{
  private final RepositoryManager repositoryManager;

  private final V2ManifestUtil v2ManifestUtil;

  @Inject
  public DockerGCFacetImpl(final RepositoryManager repositoryManager, final V2ManifestUtil v2ManifestUtil) {
    this.repositoryManager = repositoryManager;
    this.v2ManifestUtil = v2ManifestUtil;
  }

  @Override
  public void deleteUnusedManifestsAndImages(final int deployOffsetHours, final boolean skipCrossRepositoryCheck) {
    // With 24 hours, only assets deployed more than a day before this call can be deleted. With 0,
    // anything deployed before this instant qualifies.
    OffsetDateTime deployedBefore = OffsetDateTime.now().minusHours(deployOffsetHours);
    DockerContentFacet content = facet(DockerContentFacet.class);

    Set<String> usedManifests = new HashSet<>();
    Deque<String> reached = new ArrayDeque<>();
    // Each asset that belongs to a component and carries a content digest points at the manifest
    // stored under its component name and that digest, for example /v2/app/manifests/sha256:ab.
    for (FluentAsset asset : assets(content)) {
      String digest = asset.attributes().child(DOCKER).get(CONTENT_DIGEST, String.class);
      if (asset.component().isPresent() && digest != null) {
        reached.add(manifestPath(asset.component().get().name(), digest));
      }
    }
    while (!reached.isEmpty()) {
      String path = reached.remove();
      // add returns false for a path already seen, so a manifest listed by several indexes, or a
      // cycle of listings, is read once and the loop ends.
      if (usedManifests.add(path)) {
        // For /v2/library/app/manifests/sha256:ab the name is library/app. Listed children are
        // resolved under the same image name as their parent.
        String name = path.substring("/v2/".length(), path.lastIndexOf("/manifests/"));
        // A path with no stored asset is still marked used but adds no children. A manifest that
        // fails to parse throws and ends the whole run.
        content.findAsset(path).ifPresent(asset -> read(asset).getListedManifests()
            .forEach(listed -> reached.add(manifestPath(name, listed))));
      }
    }

    int manifests = 0;
    for (FluentAsset asset : assets(content)) {
      CancelableHelper.checkCancellation();
      // Assets with a component (tag assets) are never deleted here. The conditions short-circuit,
      // so delete is tried only when all the others hold, and it is counted only when it reports
      // success.
      if (isManifest(asset) && asset.component().isEmpty() && !usedManifests.contains(asset.path())
          && deployed(asset).isBefore(deployedBefore) && asset.delete()) {
        manifests++;
      }
    }

    Set<DockerDigest> usedBlobs = new HashSet<>();
    // References are collected after the manifest pass, so manifests deleted above no longer keep
    // their blobs. Skipping the cross-repository check lets a blob go even if another Docker
    // repository's manifest names it.
    for (Repository repository : skipCrossRepositoryCheck ? List.of(getRepository()) : dockerRepositories()) {
      for (FluentAsset asset : assets(repository.facet(DockerContentFacet.class))) {
        if (isManifest(asset)) {
          usedBlobs.addAll(read(asset).referencedDigests());
        }
      }
    }
    int blobs = 0;
    for (FluentAsset asset : assets(content)) {
      CancelableHelper.checkCancellation();
      // Only assets under the blobs prefix are candidates. The rest of the path is parsed back
      // into a digest to compare with the referenced ones.
      if (asset.path().startsWith(BLOBS_PREFIX)
          && !usedBlobs.contains(DockerDigest.parse(asset.path().substring(BLOBS_PREFIX.length())))
          && deployed(asset).isBefore(deployedBefore) && asset.delete()) {
        blobs++;
      }
    }
    log.info("Deleted {} unused manifests and {} unused blobs of {}", manifests, blobs, getRepository().getName());
  }

  private List<Repository> dockerRepositories() {
    List<Repository> repositories = new ArrayList<>();
    for (Repository repository : repositoryManager.browse()) {
      if (repository.optionalFacet(DockerContentFacet.class).isPresent()) {
        repositories.add(repository);
      }
    }
    return repositories;
  }

  private static List<FluentAsset> assets(final DockerContentFacet content) {
    // Pages through every asset with Continuations and collects them into a list before the caller
    // iterates.
    return Continuations.streamOf(content.assets()::browse).toList();
  }

  private static boolean isManifest(final Asset asset) {
    return AssetKind.MANIFEST.name().equals(asset.kind());
  }

  private static OffsetDateTime deployed(final Asset asset) {
    // The blob's creation time counts as the deploy time. An asset without a blob falls back to
    // its own creation time.
    return asset.blob().map(AssetBlob::blobCreated).orElse(asset.created());
  }

  private V2Manifest read(final FluentAsset asset) {
    try (Content manifest = asset.download()) {
      // The asset path serves only as the name in the error detail. The stored content type is
      // used when the manifest has no media type field.
      return v2ManifestUtil.readManifest(manifest::openInputStream, asset.path(), manifest.getContentType());
    }
    catch (IOException e) {
      // Wrapped unchecked so it can be thrown from the lambdas that read manifests.
      throw new UncheckedIOException(e);
    }
  }
}
