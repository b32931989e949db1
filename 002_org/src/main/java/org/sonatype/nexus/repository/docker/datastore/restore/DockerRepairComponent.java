/*
 * Walks every asset of a Docker repository and, for each one with a component and a docker content
 * digest attribute, checks whether an asset exists at the manifest path built from the component
 * name and that digest. When the path is missing, the asset's content is downloaded, ingested as a
 * new blob hashed with SHA-1 and SHA-256, and saved at the path as a MANIFEST asset with the same
 * digest attribute. An IOException on one manifest is logged as a warning, and the walk goes on
 * with the next asset.
 */
package org.sonatype.nexus.repository.docker.datastore.restore;

import java.util.Map;

import jakarta.inject.Singleton;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.CONTENT_DIGEST;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.DOCKER;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.manifestPath;

/**
 * Repairs a Docker repository after its assets were restored: a tag whose manifest is no longer stored by
 * digest gets it back from the tag's own copy.
 */
@Component
@Singleton
public class DockerRepairComponent
    extends ComponentSupport
{
  public void updateAssets(final Repository repository) {
    DockerContentFacet content = repository.facet(DockerContentFacet.class);
    // The browsed assets are collected into a list before any asset is saved, so the loop walks a
    // fixed set.
    for (FluentAsset tag : Continuations.streamOf(content.assets()::browse).toList()) {
      String digest = tag.attributes().child(DOCKER).get(CONTENT_DIGEST, String.class);
      // Without a component or a digest no manifest path can be built, so such assets are skipped.
      if (tag.component().isEmpty() || digest == null) {
        continue;
      }
      String path = manifestPath(tag.component().get().name(), digest);
      if (content.findAsset(path).isEmpty()) {
        log.info("Restoring manifest {} of {} from its tag", path, repository.getName());
        // Try-with-resources closes both the downloaded content and the temporary blob after save
        // has used the blob.
        try (Content manifest = tag.download(); TempBlob blob = content.blobs().ingest(manifest, HASH_ALGORITHMS)) {
          content.assets().path(path).kind(AssetKind.MANIFEST.name()).blob(blob)
              .attributes(DOCKER, Map.of(CONTENT_DIGEST, digest)).save();
        }
        catch (java.io.IOException e) {
          log.warn("Restoring manifest {} of {} failed", path, repository.getName(), e);
        }
      }
    }
  }
}
