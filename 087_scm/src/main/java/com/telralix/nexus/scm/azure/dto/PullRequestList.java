/*
 * Wraps a list of AzurePullRequest entries under the property value; it stays null until setValue
 * is called, and toString prints each entry.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class PullRequestList
{
  private List<AzurePullRequest> value;
  
  public List<AzurePullRequest> getValue() {
    return value;
  }

  public void setValue(final List<AzurePullRequest> value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", PullRequestList.class.getSimpleName() + "[", "]")
        .add("value=" + value)
        .toString();
  }
}
