// Stand-in for the container-image scanner's ScanResult (outside scanner library): its error codes.
package com.telralix.insight.scan.container.image.vendor.originator.share;

public class ScanResult
{
  public enum ScanErrorCode
  {
    SCAN_ERR_ARGUMENT,
    SCAN_ERR_AUTHENTICATION,
    SCAN_ERR_NETWORK,
    SCAN_ERR_IMAGE_NOT_FOUND,
    SCAN_ERR_NOT_SUPPORT,
    SCAN_ERR_REGISTRY_API
  }
}
