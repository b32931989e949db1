/*
 * Holds the two data store settings a client may change and serves as the PUT request body, with
 * setters that let it be filled after construction.
 */
package com.telralix.nexus.datastore.internal.ui;

import javax.annotation.Nullable;

/*
 * Contains combination of all data store configuration which might be modified
 */
public class MutableDataStoreXO
{
  /**
   * A null value leaves the stored pool size unchanged on update.
   */
  @Nullable
  private Integer maximumConnectionPool;

  /**
   * A null value on update is stored as an empty string.
   */
  private String advanced;

  private MutableDataStoreXO() {}

  public MutableDataStoreXO(final Integer maximumConnectionPool, final String advanced) {
    this.maximumConnectionPool = maximumConnectionPool;
    this.advanced = advanced;
  }

  public String getAdvanced() {
    return advanced;
  }

  public Integer getMaximumConnectionPool() {
    return maximumConnectionPool;
  }

  public void setAdvanced(String advanced) {
    this.advanced = advanced;
  }

  public void setMaximumConnectionPool(Integer maximumConnectionPool) {
    this.maximumConnectionPool = maximumConnectionPool;
  }
}
