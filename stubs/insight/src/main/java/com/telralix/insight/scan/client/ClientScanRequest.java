// Stand-in for the outside scanner library: asks for the scanning machine to be described in a scan.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

public class ClientScanRequest
{
  private final Scan scan;

  public ClientScanRequest(final Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }
}
