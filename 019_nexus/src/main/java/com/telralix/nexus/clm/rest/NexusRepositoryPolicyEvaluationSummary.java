/*
 * Extends the IQ policy evaluation summary with an error message field. The constructor copies the
 * six counts and the report URL from a fetched summary, so the server's DTO can be returned with
 * that extra field.
 */
package com.telralix.nexus.clm.rest;

import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;

public class NexusRepositoryPolicyEvaluationSummary
    extends RepositoryPolicyEvaluationSummary
{
  /**
   * Stays null unless set; FirewallResource fills it with the repository's last recorded IQ error.
   */
  private String errorMessage;

  public NexusRepositoryPolicyEvaluationSummary(final RepositoryPolicyEvaluationSummary summary) {
    setAffectedComponentCount(summary.getAffectedComponentCount());
    setCriticalComponentCount(summary.getCriticalComponentCount());
    setModerateComponentCount(summary.getModerateComponentCount());
    setQuarantinedComponentCount(summary.getQuarantinedComponentCount());
    setReportUrl(summary.getReportUrl());
    setSevereComponentCount(summary.getSevereComponentCount());
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(final String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
