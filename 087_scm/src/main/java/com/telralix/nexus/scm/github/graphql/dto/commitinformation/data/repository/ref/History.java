/*
 * Holds the edge list of a ref's commit history, each edge wrapping one commit node.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.ref;

import java.util.List;

public class History {

  private List<HistoryEdge> edges;

  public List<HistoryEdge> getEdges() {
    return edges;
  }

  public void setEdges(List<HistoryEdge> edges) {
    this.edges = edges;
  }
}
