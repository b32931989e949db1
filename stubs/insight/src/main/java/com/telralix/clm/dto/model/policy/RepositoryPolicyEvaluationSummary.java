/*
 * Stand-in for the policy server's client data model: the policy evaluation summary of one
 * repository (counts of affected components by threat level, and the report link).
 */
package com.telralix.clm.dto.model.policy;

public class RepositoryPolicyEvaluationSummary
{
  private int affectedComponentCount;

  private int criticalComponentCount;

  private int severeComponentCount;

  private int moderateComponentCount;

  private int quarantinedComponentCount;

  private String reportUrl;

  public int getAffectedComponentCount() {
    return affectedComponentCount;
  }

  public void setAffectedComponentCount(final int affectedComponentCount) {
    this.affectedComponentCount = affectedComponentCount;
  }

  public int getCriticalComponentCount() {
    return criticalComponentCount;
  }

  public void setCriticalComponentCount(final int criticalComponentCount) {
    this.criticalComponentCount = criticalComponentCount;
  }

  public int getSevereComponentCount() {
    return severeComponentCount;
  }

  public void setSevereComponentCount(final int severeComponentCount) {
    this.severeComponentCount = severeComponentCount;
  }

  public int getModerateComponentCount() {
    return moderateComponentCount;
  }

  public void setModerateComponentCount(final int moderateComponentCount) {
    this.moderateComponentCount = moderateComponentCount;
  }

  public int getQuarantinedComponentCount() {
    return quarantinedComponentCount;
  }

  public void setQuarantinedComponentCount(final int quarantinedComponentCount) {
    this.quarantinedComponentCount = quarantinedComponentCount;
  }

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
