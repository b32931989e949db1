/*
 * Stand-in for the policy server client's data model: the evaluations of the components sent.
 */
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class RepositoryComponentEvaluationDataList
{
  public List<RepositoryComponentEvaluationData> componentEvalResults = new ArrayList<>();

  @JsonIgnore
  public boolean isEmpty() {
    return componentEvalResults == null || componentEvalResults.isEmpty();
  }
}
