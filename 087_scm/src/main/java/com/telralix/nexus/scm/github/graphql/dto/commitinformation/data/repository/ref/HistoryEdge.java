/*
 * One history edge; its only content is the wrapped commit node.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.ref;

public class HistoryEdge {

  private HistoryNode node;

  public HistoryNode getNode() {
    return node;
  }

  public void setNode(HistoryNode node) {
    this.node = node;
  }
}
