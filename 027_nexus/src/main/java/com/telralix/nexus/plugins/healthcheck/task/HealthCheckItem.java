/*
 * Read-only view of one scanned asset as it goes into a health check scan.
 */
package com.telralix.nexus.plugins.healthcheck.task;

public interface HealthCheckItem
{

  String getId();

  String getSha1();

  long getLastAccess();

  boolean isSnapshot();

  String getPath();
}
