/*
 * Parsed GraphQL reply for commit information, pairing the data payload with the errors list that
 * GraphQlResponse requires. This lets it go through the same kind of error check that
 * GitHubContributorInfoProvider applies to its own replies.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation;

import com.telralix.nexus.scm.github.graphql.dto.GraphQlError;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlResponse;
import com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.CommitInformationData;

import java.util.List;

public class GraphQlCommitInformation implements GraphQlResponse {
  private CommitInformationData data;
  private List<GraphQlError> errors;

  public CommitInformationData getData() { return data; }

  public void setData(CommitInformationData data) { this.data = data; }

  public List<GraphQlError> getErrors() { return errors; }

  public void setErrors(List<GraphQlError> errors) { this.errors = errors; }
}
