/*
 * Stand-in for the host's import API: the files of one batch imported into a repository, with their assets'
 * names.
 */
package org.sonatype.nexus.repository.importtask;

import java.io.File;
import java.util.List;

import org.sonatype.nexus.repository.Repository;

public class ImportResult
{
  private final Repository repository;

  private final List<FileAsset> fileAssets;

  public ImportResult(final Repository repository, final List<FileAsset> fileAssets) {
    this.repository = repository;
    this.fileAssets = fileAssets;
  }

  public Repository getRepository() {
    return repository;
  }

  public List<FileAsset> getFileAssets() {
    return fileAssets;
  }

  public record FileAsset(File file, String assetName)
  {
  }
}
