// Stand-in for the policy server client's data model: the applications the server's user may evaluate.
package com.telralix.clm.dto.model.application;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSummaryList
{
  private List<ApplicationSummary> applicationSummaries = new ArrayList<>();

  public List<ApplicationSummary> getApplicationSummaries() {
    return applicationSummaries;
  }

  public void setApplicationSummaries(final List<ApplicationSummary> applicationSummaries) {
    this.applicationSummaries = applicationSummaries;
  }
}
