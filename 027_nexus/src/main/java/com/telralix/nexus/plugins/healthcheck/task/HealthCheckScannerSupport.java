/*
 * Scans one repository into a temporary .xml.gz file. A ScanWriter from the factory is passed to
 * the subclass's processAssets, and the result is then copied to a fixed per-repository file
 * beside it. checkContinuation runs before the walk and again after the writer closes.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskInterruptedException;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class HealthCheckScannerSupport
    extends ComponentSupport implements HealthCheckScanner
{
  protected static final int LIMIT = 256;
  protected final RepositoryHealthCheckConfigurationService config;

  protected final ScanWriterFactory scanWriterFactory;

  protected HealthCheckScannerSupport(RepositoryHealthCheckConfigurationService config,
                                      ScanWriterFactory scanWriterFactory)
  {
    this.config = checkNotNull(config);
    this.scanWriterFactory = checkNotNull(scanWriterFactory);
  }

  @Override
  public File doScan(Cancelable cancelable, Repository repo) throws Exception {
    long start = System.currentTimeMillis();
    int scanRate = config.getScanRate();

    File tmpFile = File.createTempFile("healthcheck", ".xml.gz");

    try {
      // Try-with-resources closes the writer before the second continuation check and before the
      // copy is taken.
      try (ScanWriter writer = scanWriterFactory.newWriter(tmpFile)) {
        checkContinuation(cancelable, repo);
        processAssets(cancelable, repo, scanRate, writer);
      }

      checkContinuation(cancelable, repo);

      // For a repository named releases, the copy goes to healthcheck-releases.xml.gz in the
      // temporary file's directory and is replaced on each scan.
      File permFile = new File(tmpFile.getParent(), "healthcheck-"+repo.getName()+".xml.gz");
      backupHealthCheckScan(tmpFile, permFile);
    }
    catch (Exception e) {
      // delete temporary file if it exists so we don't fill up disk space
      Files.deleteIfExists(tmpFile.toPath());
      // Any failure, including a TaskInterruptedException from checkContinuation, deletes the
      // temporary file and is rethrown unchanged.
      throw e;
    }

    long time = System.currentTimeMillis() - start;
    log.debug("Scanned repository {} in {} ms", repo.getName(), time);
    return tmpFile;
  }

  protected abstract void processAssets(Cancelable cancelable, Repository repo, int scanRate, ScanWriter writer)
      throws Exception;

  protected void backupHealthCheckScan(File tmpFile, File permFile) {
    try {
      FileUtils.copyFile(tmpFile, permFile);
    }
    catch (IOException e) {
      // A failed copy is only logged; the scan still succeeds and returns the temporary file.
      log.warn("Could not backup health check scan to {}", permFile, e);
    }
  }

  protected void checkContinuation(Cancelable cancelable, Repository repo) {
    //interrupt the scan if task is canceled or repo goes offline
    if (cancelable.isCanceled()) {
      throw new TaskInterruptedException(String.format("Scanning of repository %s got cancelled", repo.getName()), true);
    }
    if (!repo.getConfiguration().isOnline()) {
      throw new TaskInterruptedException(String.format("Repository %s is offline", repo.getName()), false);
    }
  }
}
