/*
 * Declares three overloads for importing content into a named repository: from a file name, from
 * an HTTP request, or from an input stream with an asset description; two accept a cancellation
 * check.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletRequest;

import org.sonatype.nexus.repository.rest.api.AssetXO;

/**
 * Service to import repository.
 */
public interface RepositoryImportService
{
  void doImport(String repositoryName, String fileName, Integer threads, boolean queryParam, BooleanSupplier cancelled);

  AssetXO doImport(final HttpServletRequest request, String repositoryName, Integer threads, boolean queryParam, BooleanSupplier cancelled);

  AssetXO doImport(InputStream fileStream, String directPath, String blobName, AssetXO assetXO, String repositoryName, Integer threads);
}
