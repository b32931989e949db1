/*
 * Wraps a single list of GitCommit entries under the property value; the list stays null until
 * setValue is called.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class GitCommitList
{
  private List<GitCommit> value;

  public List<GitCommit> getValue() {
    return value;
  }

  public void setValue(final List<GitCommit> value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", GitCommitList.class.getSimpleName() + "[", "]")
        .add("value=" + value)
        .toString();
  }
}
