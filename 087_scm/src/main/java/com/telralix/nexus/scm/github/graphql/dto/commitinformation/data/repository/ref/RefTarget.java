package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.ref;

/**
 * The commit a ref points at, with its history.
 */
public class RefTarget
{
  private History history;

  public History getHistory() {
    return history;
  }

  public void setHistory(final History history) {
    this.history = history;
  }
}
