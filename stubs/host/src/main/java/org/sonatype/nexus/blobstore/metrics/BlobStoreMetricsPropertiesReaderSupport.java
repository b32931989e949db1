/*
 * Stand-in for the host's file-based blob store metrics: sums the "blobCount" and "totalSize" of a store's metrics
 * properties files.
 */
package org.sonatype.nexus.blobstore.metrics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.stream.Stream;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.blobstore.AccumulatingBlobStoreMetrics;
import org.sonatype.nexus.blobstore.BlobStoreMetricsNotAvailableException;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.common.property.ImplicitSourcePropertiesFile;

public abstract class BlobStoreMetricsPropertiesReaderSupport<B extends BlobStore, T extends ImplicitSourcePropertiesFile>
    extends LifecycleSupport
{
  public static final String BLOB_COUNT_PROP_NAME = "blobCount";

  public static final String TOTAL_SIZE_PROP_NAME = "totalSize";

  public void init(final B blobStore) throws Exception {
    doInit(blobStore);
  }

  protected abstract void doInit(B blobStore) throws Exception;

  protected abstract AccumulatingBlobStoreMetrics getAccumulatingBlobStoreMetrics();

  protected abstract Stream<T> backingFiles() throws BlobStoreMetricsNotAvailableException;

  public BlobStoreMetrics getMetrics() throws BlobStoreMetricsNotAvailableException {
    AccumulatingBlobStoreMetrics metrics = getAccumulatingBlobStoreMetrics();
    try (Stream<T> files = backingFiles()) {
      for (T file : (Iterable<T>) files::iterator) {
        file.load();
        metrics = metrics.plus(Long.parseLong(file.getProperty(BLOB_COUNT_PROP_NAME, "0")),
            Long.parseLong(file.getProperty(TOTAL_SIZE_PROP_NAME, "0")));
      }
    }
    catch (IOException | UncheckedIOException e) {
      throw new BlobStoreMetricsNotAvailableException(e);
    }
    return metrics;
  }
}
