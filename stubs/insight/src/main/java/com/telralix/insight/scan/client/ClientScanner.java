// Stand-in for the outside scanner library: describes the scanning machine (processor, system, Java) in a scan, as its settings allow.
package com.telralix.insight.scan.client;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.insight.scan.model.ScanConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
public class ClientScanner
{
  private final Logger log;

  public ClientScanner() {
    this(LoggerFactory.getLogger(ClientScanner.class));
  }

  public ClientScanner(final Logger log) {
    this.log = log;
  }

  public void scan(final ClientScanRequest request) {
    ScanConfiguration configuration = request.getScan().getConfiguration();
    if (Boolean.parseBoolean(configuration.getProperty("procArch"))) {
      configuration.setProperty("client.procArch", System.getProperty("os.arch"));
    }
    if (Boolean.parseBoolean(configuration.getProperty("operatingSystem"))) {
      configuration.setProperty("client.operatingSystem", System.getProperty("os.name"));
    }
    if (Boolean.parseBoolean(configuration.getProperty("jreInfo"))) {
      configuration.setProperty("client.jre", System.getProperty("java.version"));
    }
    log.debug("Client described in scan {}", request.getScan().getId());
  }
}
