// Stand-in for the policy server client's data model: the receipt of a scan sent to the server.
package com.telralix.clm.dto.model;

public class ScanReceipt
{
  private String scanId;

  public String getScanId() {
    return scanId;
  }

  public void setScanId(final String scanId) {
    this.scanId = scanId;
  }
}
