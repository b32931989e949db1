// Stand-in for the outside scanner library: the command line scanner: its settings loader, client, file scanner and scan writers.
package com.telralix.insight.scan.cli;

import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

public class Scanner
{
  private final ScanPropertiesLoader propertiesLoader;

  private final ClientScanner clientScanner;

  private final FileScanner fileScanner;

  private final ScanWriterFactory writerFactory;

  public Scanner(
      final ScanPropertiesLoader propertiesLoader,
      final ClientScanner clientScanner,
      final FileScanner fileScanner,
      final ScanWriterFactory writerFactory)
  {
    this.propertiesLoader = propertiesLoader;
    this.clientScanner = clientScanner;
    this.fileScanner = fileScanner;
    this.writerFactory = writerFactory;
  }

  public ScanPropertiesLoader getPropertiesLoader() {
    return propertiesLoader;
  }
}
