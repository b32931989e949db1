package com.telralix.nexus.blobstore.restore.internal;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

/**
 * Tells the V2 asset paths of a Docker repository apart: blobs, manifests by digest, manifests by tag, the
 * catalog and tag lists.
 */
public abstract class DockerV2RestoreSupport
    extends ComponentSupport
{
  private final TokenParser manifestParser;

  private final String catalogName;

  private final String blobsPrefix;

  private final String tagListPrefix;

  protected DockerV2RestoreSupport(
      final TokenParser manifestParser,
      final String catalogName,
      final String blobsPrefix,
      final String tagListPrefix)
  {
    this.manifestParser = manifestParser;
    this.catalogName = catalogName;
    this.blobsPrefix = blobsPrefix;
    this.tagListPrefix = tagListPrefix;
  }

  protected boolean isBlob(final String path) {
    return path.startsWith(blobsPrefix);
  }

  /**
   * The tokens of a manifest stored by digest, else null.
   */
  @Nullable
  protected Map<String, String> parseManifest(final String path) {
    Map<String, String> tokens = manifestParser.parse(path);
    return tokens != null && isDigest(tokens.get("tag")) ? tokens : null;
  }

  /**
   * The tokens of a manifest stored by tag, else null.
   */
  @Nullable
  protected Map<String, String> parseManifestTag(final String path) {
    Map<String, String> tokens = manifestParser.parse(path);
    return tokens != null && !isDigest(tokens.get("tag")) ? tokens : null;
  }

  protected boolean isCatalog(final String path) {
    return catalogName.equals(path);
  }

  protected boolean isTagList(final String path) {
    return path.startsWith(tagListPrefix + "/") && path.endsWith("/tags/list");
  }

  private static boolean isDigest(final String reference) {
    try {
      DockerDigest.parse(reference);
      return true;
    }
    catch (IllegalArgumentException e) {
      return false;
    }
  }
}
