package com.telralix.nexus.clm.internal.util;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;

/**
 * The hashes IQ Server identifies an asset by, and the names it gives repository formats.
 */
public final class RepositoryFormatUtil
{
  private static final String HUGGINGFACE = "huggingface";

  /**
   * Repository formats IQ Server knows by another name.
   */
  private static final Map<String, String> IQ_FORMATS = Map.of("maven2", "maven");

  private RepositoryFormatUtil() {
  }

  @Nullable
  public static String getSha1sum(final Asset asset) {
    return checksum(asset, HashAlgorithm.SHA1);
  }

  @Nullable
  public static String getSha256sum(final Asset asset) {
    return checksum(asset, HashAlgorithm.SHA256);
  }

  /**
   * The hash IQ Server expects for an asset of the format: SHA-256 for Hugging Face, SHA-1 otherwise.
   */
  @Nullable
  public static String getHashCode(final Asset asset, final String format) {
    return HUGGINGFACE.equals(format) ? getSha256sum(asset) : getSha1sum(asset);
  }

  /**
   * The name IQ Server gives the repository format.
   */
  public static String resolveRepositoryFormat(final String format) {
    return IQ_FORMATS.getOrDefault(format, format);
  }

  @Nullable
  private static String checksum(final Asset asset, final HashAlgorithm algorithm) {
    return asset.blob().map(AssetBlob::checksums).map(checksums -> checksums.get(algorithm.name())).orElse(null);
  }
}
