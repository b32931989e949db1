package com.telralix.nexus.ahc.internal;

import java.io.File;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * An application to analyze: a file, or else a named stream of its bytes, and how its report is labelled and
 * protected.
 */
public interface ApplicationAnalysisRequest
{
  /**
   * The application's file, or null when its bytes come from {@link #getApplicationInputStreamSupplier()}.
   */
  @Nullable
  File getApplicationFile();

  String getApplicationFilename();

  InputStreamSupplier getApplicationInputStreamSupplier();

  @Nullable
  String getReportLabel();

  @Nullable
  String getReportPassword();

  /**
   * Packages of the application's own code, kept out of the analysis of third-party components.
   */
  Set<String> getProprietaryPackages();
}
