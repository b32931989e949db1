package com.telralix.nexus.ahc.internal.iq.component;

import java.io.File;
import java.io.FileInputStream;
import java.util.Set;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.internal.ApplicationAnalysisRequest;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * The analysis of a component version of a repository as the application its scan names: the component's files,
 * copied into a folder, evaluated at the scan's stage.
 */
public class ComponentApplicationAnalysisRequest
    implements ApplicationAnalysisRequest
{
  private final File folder;

  private final String componentName;

  private final ComponentApplicationScan scan;

  public ComponentApplicationAnalysisRequest(
      final File folder,
      final String componentName,
      final ComponentApplicationScan scan)
  {
    this.folder = folder;
    this.componentName = componentName;
    this.scan = scan;
  }

  @Override
  public File getApplicationFile() {
    return folder;
  }

  @Override
  public String getApplicationFilename() {
    return componentName;
  }

  /**
   * Not read: the application is the folder.
   */
  @Override
  public InputStreamSupplier getApplicationInputStreamSupplier() {
    return () -> new FileInputStream(folder);
  }

  @Override
  public String getReportLabel() {
    return componentName;
  }

  @Override
  public String getReportPassword() {
    return null;
  }

  @Override
  public Set<String> getProprietaryPackages() {
    return Set.of();
  }

  public String getApplicationPublicId() {
    return scan.getApplicationPublicId();
  }

  public String getStageTypeId() {
    return scan.getStageTypeId();
  }
}
