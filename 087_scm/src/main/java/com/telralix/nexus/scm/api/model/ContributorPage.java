/*
 * One page of contributors from a cursor-paged listing: the set for this page, whether another
 * page follows, and the cursor marking the end of this page.
 */
package com.telralix.nexus.scm.api.model;

import java.util.Set;

public class ContributorPage {
  private Set<Contributor> contributorSet;
  private boolean hasNextPage;
  private String endCursor;

  public ContributorPage(
      final Set<Contributor> contributorSet,
      final boolean hasNextPage,
      final String endCursor) {
    this.contributorSet = contributorSet;
    this.hasNextPage = hasNextPage;
    this.endCursor = endCursor;
  }

  public Set<Contributor> getContributors() {
    return contributorSet;
  }

  public void setContributors(final Set<Contributor> contributorSet) {
    this.contributorSet = contributorSet;
  }

  public boolean hasNextPage() {
    return hasNextPage;
  }

  public void setHasNextPage(final boolean hasNextPage) {
    this.hasNextPage = hasNextPage;
  }

  public String getEndCursor() {
    return endCursor;
  }

  public void setEndCursor(final String endCursor) {
    this.endCursor = endCursor;
  }

  @Override
  public String toString() {
    return "ContributorPage{" +
        "contributorSet=" + contributorSet +
        ", hasNextPage=" + hasNextPage +
        ", endCursor='" + endCursor + '\'' +
        '}';
  }

  /**
   * Calls equals directly on the set and the cursor, so both must be non-null or a
   * NullPointerException is thrown; hashCode has the same requirement.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ContributorPage that = (ContributorPage) o;

    if (hasNextPage != that.hasNextPage) {
      return false;
    }
    if (!contributorSet.equals(that.contributorSet)) {
      return false;
    }
    return endCursor.equals(that.endCursor);
  }

  @Override
  public int hashCode() {
    // Combines with the usual 31 multiplier: set hash h, a following page and cursor hash c give
    // 31 * (31 * h + 1) + c.
    int result = contributorSet.hashCode();
    result = 31 * result + (hasNextPage ? 1 : 0);
    result = 31 * result + endCursor.hashCode();
    return result;
  }
}
