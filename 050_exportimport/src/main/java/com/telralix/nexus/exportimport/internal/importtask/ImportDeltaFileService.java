/*
 * Gives the shared delta resume file support an import-specific file name pattern, and prototype
 * scope gives each injection point its own instance.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.DeltaFileServiceSupport;

import jakarta.inject.Inject;

import org.sonatype.nexus.common.node.DeploymentAccess;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * File oriented delta resume file service.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(pro = true, cloud = true, community = true)
public class ImportDeltaFileService
    extends DeltaFileServiceSupport
{
  /**
   * A format pattern with a single %s placeholder, handed unchanged to the support class as the
   * file name root.
   */
  protected static final String DELTA_FILE_ROOT = "imported-files-%s.dat";

  @Inject
  public ImportDeltaFileService(final DeploymentAccess deploymentAccess) {
    super(deploymentAccess, DELTA_FILE_ROOT);
  }
}
