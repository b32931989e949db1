package com.telralix.nexus.exportimport.internal.importtask;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletRequest;

import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.springframework.stereotype.Component;

/**
 * Test double: the import service's implementation (050_exportimport) is not in the build, and the
 * configuration resource needs one to be created. Every import fails.
 */
@Component
public class UnavailableRepositoryImportService
    implements RepositoryImportService
{
  @Override
  public void doImport(
      final String repositoryName,
      final String fileName,
      final Integer threads,
      final boolean queryParam,
      final BooleanSupplier cancelled)
  {
    throw new UnsupportedOperationException("Repository import is not available");
  }

  @Override
  public AssetXO doImport(
      final HttpServletRequest request,
      final String repositoryName,
      final Integer threads,
      final boolean queryParam,
      final BooleanSupplier cancelled)
  {
    throw new UnsupportedOperationException("Repository import is not available");
  }

  @Override
  public AssetXO doImport(
      final InputStream fileStream,
      final String directPath,
      final String blobName,
      final AssetXO assetXO,
      final String repositoryName,
      final Integer threads)
  {
    throw new UnsupportedOperationException("Repository import is not available");
  }
}
