// Stand-in for the policy server client's data model: the summary of an evaluation with the path of its report on the policy server.
package com.telralix.clm.dto.model.policy;

public class PolicyEvaluationSummary
{
  private String reportUrl;

  public String getReportUrl() {
    return reportUrl;
  }

  public void setReportUrl(final String reportUrl) {
    this.reportUrl = reportUrl;
  }

  /**
   * The report's address on the server (a relative report path is taken under the server URL).
   */
  public String resolveReportUrl(final String serverUrl) {
    return ReportUrls.resolve(serverUrl, reportUrl);
  }
}
