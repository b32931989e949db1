// Stand-in for the container-image scanner's scan failure (outside scanner library).
package com.telralix.insight.scan.container.image;

import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult.ScanErrorCode;

public class ContainerImageScanException
    extends Exception
{
  private final ScanErrorCode errorCode;

  public ContainerImageScanException(final ScanErrorCode errorCode) {
    super(errorCode.name());
    this.errorCode = errorCode;
  }

  public ContainerImageScanException(final ScanErrorCode errorCode, final Throwable cause) {
    super(errorCode.name(), cause);
    this.errorCode = errorCode;
  }

  public ScanErrorCode getErrorCode() {
    return errorCode;
  }
}
