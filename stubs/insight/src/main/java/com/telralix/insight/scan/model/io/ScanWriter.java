// Stand-in for the outside scanner library: writes a scan (repository, items, summary, settings) to a file.
package com.telralix.insight.scan.model.io;

import java.io.Closeable;
import java.io.IOException;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;

public interface ScanWriter
    extends Closeable
{
  void openScan(Scan scan) throws IOException;

  void writeRepository(Repository repository) throws IOException;

  void writeScanItem(DirectoryScanItem item) throws IOException;

  void writeSummary(ScanSummary summary) throws IOException;

  void writeConfiguration(ScanConfiguration configuration) throws IOException;

  void closeScan() throws IOException;
}
