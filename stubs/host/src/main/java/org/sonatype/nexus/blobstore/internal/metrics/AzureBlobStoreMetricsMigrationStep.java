/*
 * Stand-in for the host's Azure blob store metrics migration, named by the steps that run after it: the stand-in's
 * blob stores count their metrics themselves, so there is nothing to move and no step runs.
 */
package org.sonatype.nexus.blobstore.internal.metrics;

public final class AzureBlobStoreMetricsMigrationStep
{
  private AzureBlobStoreMetricsMigrationStep() {
  }
}
