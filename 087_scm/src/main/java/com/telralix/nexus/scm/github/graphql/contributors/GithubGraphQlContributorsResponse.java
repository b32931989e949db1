/*
 * Holds the parsed reply to the contributors query. Its nested data path (repository,
 * defaultBranchRef, target, history) mirrors the query's shape, and its errors list is the one
 * GitHubContributorInfoProvider checks before conversion. toContributorPage flattens the commit
 * nodes into a ContributorPage, using isEmpty to guard the chain of fields that may be null.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

import com.telralix.nexus.scm.api.model.Contributor;
import com.telralix.nexus.scm.api.model.ContributorPage;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlError;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlResponse;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class GithubGraphQlContributorsResponse implements GraphQlResponse
{
  private GithubGraphQlContributorsResponseData data;
  private List<GraphQlError> errors;

  public GithubGraphQlContributorsResponseData getData() {
    return data;
  }

  public void setData(GithubGraphQlContributorsResponseData data) {
    this.data = data;
  }

  public List<GraphQlError> getErrors() {
    return errors;
  }

  public void setErrors(List<GraphQlError> errors) {
    this.errors = errors;
  }

  @Override
  public String toString() {
    return "GithubGraphQlContributorsResponse{" +
        "data=" + data +
        ", errors=" + errors +
        '}';
  }

  /**
   * A missing branch, target or history, or an empty node list, gives an empty page with
   * hasNextPage false and a null cursor, so paging stops. Otherwise each node becomes a
   * Contributor, with the account fields null when the author has no linked user. Collecting into
   * a set drops duplicates by Contributor equality, so a page may hold fewer entries than commits.
   */
  public ContributorPage toContributorPage() {
    if(isEmpty()) {
      return new ContributorPage(Collections.emptySet(), false, null);
    }

    List<GithubGraphQlContributorsResponseNode> nodes = this.data.repository.defaultBranchRef.target.history.nodes;
    // Relies on pageInfo being present whenever the node list is non-empty, since isEmpty does not
    // check it.
    String endCursor = this.data.repository.defaultBranchRef.target.history.pageInfo.endCursor;
    boolean hasNextPage  = this.data.repository.defaultBranchRef.target.history.pageInfo.hasNextPage;

    return new ContributorPage(nodes.stream().map(
        node -> new Contributor(
            node.author.name,
            node.author.email,
            Objects.isNull(node.author.user) ? null : node.author.user.login,
            Objects.isNull(node.author.user) ? null : node.author.user.email,
            Objects.isNull(node.author.user) ? null : node.author.user.name)
    ).collect(Collectors.toSet()), hasNextPage, endCursor);
  }

  /**
   * True when any link in the chain is null or the node list is empty. The checks run left to
   * right, so each one runs only after its parent is known to be non-null.
   */
  private boolean isEmpty() {
    return Objects.isNull(data) ||
        Objects.isNull(data.repository) ||
        Objects.isNull(data.repository.defaultBranchRef) ||
        Objects.isNull(data.repository.defaultBranchRef.target) ||
        Objects.isNull(data.repository.defaultBranchRef.target.history) ||
        Objects.isNull(data.repository.defaultBranchRef.target.history.nodes) ||
        data.repository.defaultBranchRef.target.history.nodes.isEmpty();
  }
}
