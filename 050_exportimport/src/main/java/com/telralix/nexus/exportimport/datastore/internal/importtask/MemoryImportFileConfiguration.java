/*
 * Immutable value holding what is needed to import one file from a stream into a repository: the
 * target repository, content stream, file and asset names, content length and a hard-linking flag.
 * The five-argument constructor delegates with hard linking off. Equality and hashing cover every
 * field except the stream.
 */
package com.telralix.nexus.exportimport.datastore.internal.importtask;

import java.io.InputStream;
import java.util.Objects;

import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

public class MemoryImportFileConfiguration {
  private final Repository repository;

  private final InputStream inputStream;

  private final String fileName;

  private final String assetName;

  private final long contentLength;

  private final boolean hardLinkingEnabled;

  public MemoryImportFileConfiguration(final Repository repository,
                                       final InputStream inputStream,
                                       final String fileName,
                                       final String assetName,
                                       final long contentLength)
  {
    // Delegating keeps the null checks in one constructor; hard linking defaults to false.
    this(repository, inputStream, fileName, assetName, contentLength, false);
  }

  public MemoryImportFileConfiguration(final Repository repository,
                                       final InputStream inputStream,
                                       final String fileName,
                                       final String assetName,
                                       final long contentLength,
                                       final boolean hardLinkingEnabled)
  {
    this.repository = checkNotNull(repository);
    // Repository, stream and both names must be non-null, while contentLength is stored as given
    // with no range check.
    this.inputStream = checkNotNull(inputStream);
    this.fileName = checkNotNull(fileName);
    this.assetName = checkNotNull(assetName);
    this.contentLength = contentLength;
    this.hardLinkingEnabled = hardLinkingEnabled;
  }

  public Repository getRepository() {
    return repository;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getFileName() {
    return fileName;
  }

  public String getAssetName() {
    return assetName;
  }

  public long getContentLength() {
    return contentLength;
  }

  public boolean isHardLinkingEnabled() {
    return hardLinkingEnabled;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MemoryImportFileConfiguration that = (MemoryImportFileConfiguration) o;
    // inputStream is left out, so configurations that differ only in their stream are equal; for
    // example, the same repository and names, length 1024 and flag false compare equal even with
    // two separate streams.
    return Objects.equals(repository, that.repository) &&
        Objects.equals(fileName, that.fileName) &&
        Objects.equals(assetName, that.assetName) &&
        contentLength == that.contentLength &&
        hardLinkingEnabled == that.hardLinkingEnabled;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, again without the stream, so equal objects get
    // equal hash codes.
    return Objects.hash(repository, fileName, assetName, contentLength, hardLinkingEnabled);
  }
}
