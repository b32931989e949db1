/*
 * One commit in a ref's history: its object id and commit date.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.ref;

import java.util.Date;

public class HistoryNode
{

  private String oid;

  private Date committedDate;

  public String getOid() {
    return oid;
  }

  public void setOid(String oid) {
    this.oid = oid;
  }

  public Date getCommittedDate() {
    // Hands out a copy, so callers cannot change the stored date; null stays null.
    return committedDate != null ? new Date(committedDate.getTime()) : null;
  }

  public void setCommittedDate(Date committedDate) {
    // Stores a copy, not the caller's instance.
    this.committedDate = committedDate != null ? new Date(committedDate.getTime()) : null;
  }
}
