// Stand-in for the container-image scanner's download metrics (outside scanner library): counts bytes of one blob.
package com.telralix.insight.scan.container.image;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerDownloadMetrics
{
  private static final Logger log = LoggerFactory.getLogger(LayerDownloadMetrics.class);

  public enum LoggingProps
  {
    IMAGE, MANIFEST
  }

  private final LoggingProps props;

  private final AtomicLong size = new AtomicLong(-1);

  private final AtomicLong written = new AtomicLong();

  private LayerDownloadMetrics(final LoggingProps props) {
    this.props = props;
  }

  /**
   * A new counter for one download.
   */
  public static LayerDownloadMetrics getLayerDownloadMetricsInstance(final LoggingProps props) {
    return new LayerDownloadMetrics(props);
  }

  public Consumer<Long> blobSizeListener() {
    return size::set;
  }

  public Consumer<Long> writtenByteCountListener() {
    return count -> {
      long total = written.addAndGet(count);
      if (total == size.get()) {
        log.debug("{} blob downloaded: {} bytes", props, total);
      }
    };
  }
}
