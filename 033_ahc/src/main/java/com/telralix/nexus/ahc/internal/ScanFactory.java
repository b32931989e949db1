package com.telralix.nexus.ahc.internal;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Scans an application file into a scan file the policy server evaluates.
 */
public interface ScanFactory
{
  File scan(File application, String name, String reportLabel, String reportPassword, Set<String> proprietaryPackages)
      throws IOException;
}
