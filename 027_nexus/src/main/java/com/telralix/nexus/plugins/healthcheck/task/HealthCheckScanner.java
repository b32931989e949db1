/*
 * Contract for scanning one repository, given a Cancelable, into a returned scan file.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import java.io.File;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.scheduling.Cancelable;

public interface HealthCheckScanner
{
  File doScan(Cancelable cancelable, Repository repo) throws Exception;
}
