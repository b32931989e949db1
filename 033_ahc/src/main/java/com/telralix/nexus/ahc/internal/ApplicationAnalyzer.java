package com.telralix.nexus.ahc.internal;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiFunction;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

/**
 * Takes application/component scanner and will submit the results to CLM.  The request submission
 * to CLM is done using the custom {@link BiFunction} defined by the individual implementation classes that
 * extend this abstract class.
 *
 * @param <T> {@link ApplicationAnalysisRequest} implementation specific to the type of endpoint CLM requires.
 * @param <R> Response submitted by {@link BiFunction}
 */
public abstract class ApplicationAnalyzer<T extends ApplicationAnalysisRequest, R>
    extends StateGuardLifecycleSupport
{

  protected final ScanFactory scanFactory;

  protected ExecutorService executor;

  private final ExecutorServiceFactory executorServiceFactory;

  @Inject
  public ApplicationAnalyzer(final ScanFactory scanFactory,
                             final ExecutorServiceFactory executorServiceFactory)
  {
    this.scanFactory = Preconditions.checkNotNull(scanFactory);
    this.executorServiceFactory = Preconditions.checkNotNull(executorServiceFactory);
  }

  @Override
  protected void doStart() throws Exception {
    // A fresh executor is made on each start, because doStop shuts the previous one down and
    // clears it.
    executor = executorServiceFactory.newExecutorService();
  }

  @Override
  protected void doStop() throws Exception {
    // shutdownNow interrupts running analyses and drops queued ones. The field is then cleared so
    // no later call can use a dead executor.
    executor.shutdownNow();
    executor = null;
  }

  /**
   * Initiates an Application analysis asynchronously.
   *
   * @param request request for application analysis
   * @throws IllegalStateException if the maximum number of pending analyses has been reached.
   */
  @Guarded(by = "STARTED")
  public Future<R> analyzeApplication(final T request) {
    try {
      // A full queue makes the executor reject the task. That rejection is turned into an
      // IllegalStateException telling the caller to retry.
      return executor.submit(() -> runAnalysis(request));
    } catch (RejectedExecutionException e) {
      throw new IllegalStateException(
          "The maximum number of pending application analyses has been reached, please retry in a few minutes", e);
    }
  }

  private File scan(final T request) throws IOException {
    File fileToScan = request.getApplicationFile();

    try {
      if (fileToScan == null) {
        String filename = request.getApplicationFilename();
        // With no '/', lastIndexOf gives -1 and the whole name is kept.
        filename = filename.substring(filename.lastIndexOf('/') + 1); // just in case it has the path
        // Everything after the first dot is kept, so "report.tar.gz" gives suffix ".tar.gz". A
        // name without a dot becomes its own suffix, so "app" gives ".app".
        String extension = filename.substring(filename.indexOf('.') + 1);
        fileToScan = Files.createTempFile("ahc-", "." + extension).toFile();

        try (InputStream is = request.getApplicationInputStreamSupplier().get();
             OutputStream os = Files.newOutputStream(fileToScan.toPath())) {

          ByteStreams.copy(is, os);
        }
      }

      // The report label falls back to the name of the file being scanned.
      return scanFactory.scan(
          fileToScan,
          fileToScan.getName(),
          Optional.ofNullable(request.getReportLabel()).orElseGet(fileToScan::getName),
          request.getReportPassword(),
          request.getProprietaryPackages());
    }
    finally {
      // This deletes the scanned file whether it is a temp copy or the file the request supplied.
      if (fileToScan != null) {
        try {
          FileUtils.forceDelete(fileToScan);
        }
        catch (IOException e) {
          log.warn("Failed to delete temporary file for application {}: {}",
              request.getApplicationFilename(), fileToScan);
        }
      }
    }
  }

  /**
   * Runs a component or application scan/analysis (in the current thread).  The
   * {@link #analyzeApplication(ApplicationAnalysisRequest)} method queues and analyzes the application
   * asynchronously instead.
   *
   * @param request request for application analysis
   */
  public R runAnalysis(final T request) {
    File scanFile = null;

    try {
      log.info("Preparing application {} for analysis", request.getApplicationFilename());
      scanFile = scan(request);
      R response = submitter().apply(request, scanFile);
      log.info("Submitted application {} for analysis", request.getApplicationFilename());
      return response;
    }
    catch (Exception e) {
      log.error("Failed to analyze application {}", request.getApplicationFilename(), e);
      throw new RuntimeException(e.getMessage());
    }
    finally {
      // The scan output is removed on every path, after submission or after a failure.
      if (scanFile != null && !scanFile.delete()) {
        log.warn("Failed to delete temporary scan file for application {}: {}",
            request.getApplicationFilename(), scanFile);
      }
    }
  }

  /**
   * Yields a function to submit a request endpoint CLM and return the response of type {@link R}.
   */
  protected abstract BiFunction<T, File, R> submitter();
}
