package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.search;

import com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.PullRequestsByIdData;

/**
 * A pull request found by a search; it has the fields of a pull request fetched by id.
 */
public class SearchNode
    extends PullRequestsByIdData.PullRequest
{
}
