/*
 * Functional callback that turns a name into stream metrics and may fail with an IOException.
 */
package com.telralix.nexus.blobstore.azure.internal;

import java.io.IOException;

import org.sonatype.nexus.blobstore.StreamMetrics;

@FunctionalInterface
interface BlobMetricsConsumer
{
  StreamMetrics apply(final String name) throws IOException;
}
