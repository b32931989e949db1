// Stand-in for the policy server client's data model: where the server shows why a component is quarantined.
package com.telralix.clm.dto.model.repository;

import com.telralix.clm.dto.model.policy.ReportUrls;

public class QuarantinedComponentReport
{
  private String reportUrl;

  public String getReportUrl() {
    return reportUrl;
  }

  public void setReportUrl(final String reportUrl) {
    this.reportUrl = reportUrl;
  }

  public String resolveReportUrl(final String serverUrl) {
    return ReportUrls.resolve(serverUrl, reportUrl);
  }
}
