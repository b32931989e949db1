/*
 * Stand-in for the policy server client's data model: the components of a repository sent for evaluation, with the cause (audit, new component, re-evaluation).
 */
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;

public class RepositoryComponentEvaluationDataRequestList
{
  public String cause;

  public List<RepositoryComponentEvaluationDataRequest> components = new ArrayList<>();

  public RepositoryComponentEvaluationDataRequestList() {
  }

  public RepositoryComponentEvaluationDataRequestList(final String cause) {
    this.cause = cause;
  }

  public static class RepositoryComponentEvaluationDataRequest
  {
    public String format;

    public String pathname;

    public String hash;

    public RepositoryComponentEvaluationDataRequest() {
    }

    public RepositoryComponentEvaluationDataRequest(final String format, final String pathname, final String hash) {
      this.format = format;
      this.pathname = pathname;
      this.hash = hash;
    }
  }
}
