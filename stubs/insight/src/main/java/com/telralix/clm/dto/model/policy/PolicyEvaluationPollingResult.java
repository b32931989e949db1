// Stand-in for the policy server client's data model: the state of a polled evaluation, its scan receipt and, once completed, its result.
package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.ScanReceipt;

public class PolicyEvaluationPollingResult
{
  private PolicyEvaluationStatus status;

  private String reason;

  private ScanReceipt scanReceipt;

  private PolicyEvaluationResult result;

  public PolicyEvaluationStatus getStatus() {
    return status;
  }

  public void setStatus(final PolicyEvaluationStatus status) {
    this.status = status;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(final String reason) {
    this.reason = reason;
  }

  public ScanReceipt getScanReceipt() {
    return scanReceipt;
  }

  public void setScanReceipt(final ScanReceipt scanReceipt) {
    this.scanReceipt = scanReceipt;
  }

  public PolicyEvaluationResult getResult() {
    return result;
  }

  public void setResult(final PolicyEvaluationResult result) {
    this.result = result;
  }
}
