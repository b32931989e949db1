/*
 * Stand-in for the host's import of a stream into a repository under an asset's name.
 */
package org.sonatype.nexus.repository.importtask;

import java.io.InputStream;

import org.sonatype.nexus.repository.Repository;

public class ImportStreamConfiguration
{
  private final Repository repository;

  private final InputStream inputStream;

  private final String assetName;

  private String contentType;

  public ImportStreamConfiguration(final Repository repository, final InputStream inputStream,
                                   final String assetName)
  {
    this.repository = repository;
    this.inputStream = inputStream;
    this.assetName = assetName;
  }

  /**
   * An import whose content type the client told.
   */
  public ImportStreamConfiguration(final Repository repository, final InputStream inputStream,
                                   final String assetName, @javax.annotation.Nullable final String contentType)
  {
    this(repository, inputStream, assetName);
    this.contentType = contentType;
  }

  @javax.annotation.Nullable
  public String getContentType() {
    return contentType;
  }

  public Repository getRepository() {
    return repository;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getAssetName() {
    return assetName;
  }
}
