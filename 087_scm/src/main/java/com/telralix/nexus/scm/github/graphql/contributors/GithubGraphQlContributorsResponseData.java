/*
 * Top-level data object of the contributors reply, holding the repository.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseData
{
  public GithubGraphQlContributorsResponseRepository repository;
}
