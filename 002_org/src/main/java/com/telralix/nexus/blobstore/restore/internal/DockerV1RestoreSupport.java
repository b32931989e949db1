/*
 * Gives restore subclasses yes/no checks and token maps for V1 Docker asset paths, each backed by
 * one of four TokenParser instances supplied by the subclass. Images and tag lists are recognised
 * only by whether their parser matches at all, while a single tag returns that parser's tokens.
 * The three layer checks share one parser and differ only in the "extension" token it must yield,
 * so a path satisfies at most one of them.
 */
package com.telralix.nexus.blobstore.restore.internal;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

/**
 * Tells the V1 asset paths of a Docker repository apart: a repository's images and tags, one tag, and the
 * metadata ("json"), content ("layer") and ancestry ("ancestry") of an image.
 */
public abstract class DockerV1RestoreSupport
    extends ComponentSupport
{
  private final TokenParser tagParser;

  private final TokenParser tagsParser;

  private final TokenParser layerParser;

  private final TokenParser imagesParser;

  protected DockerV1RestoreSupport(
      final TokenParser tagParser,
      final TokenParser tagsParser,
      final TokenParser layerParser,
      final TokenParser imagesParser)
  {
    this.tagParser = tagParser;
    this.tagsParser = tagsParser;
    this.layerParser = layerParser;
    this.imagesParser = imagesParser;
  }

  protected boolean isImages(final String path) {
    return imagesParser.parse(path) != null;
  }

  @Nullable
  protected Map<String, String> parseLayerMetadata(final String path) {
    return parseLayer(path, "json");
  }

  @Nullable
  protected Map<String, String> parseLayerContent(final String path) {
    return parseLayer(path, "layer");
  }

  @Nullable
  protected Map<String, String> parseLayerAncestry(final String path) {
    return parseLayer(path, "ancestry");
  }

  @Nullable
  protected Map<String, String> parseTag(final String path) {
    return tagParser.parse(path);
  }

  protected boolean isTags(final String path) {
    return tagsParser.parse(path) != null;
  }

  @Nullable
  private Map<String, String> parseLayer(final String path, final String extension) {
    Map<String, String> tokens = layerParser.parse(path);
    // Null tokens or another extension give null; for example, tokens whose extension is "layer"
    // are returned by parseLayerContent and give null from parseLayerMetadata and
    // parseLayerAncestry.
    return tokens != null && extension.equals(tokens.get("extension")) ? tokens : null;
  }
}
