package com.telralix.nexus.tags.api;

import java.util.Date;

/**
 * A tag as sent over REST (and as exported): its name and attributes, and when it was first created and last
 * updated.
 */
public class TagXO
    extends BaseTagXO
{
  private String name;

  private Date firstCreated;

  private Date lastUpdated;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Date getFirstCreated() {
    return firstCreated;
  }

  public void setFirstCreated(final Date firstCreated) {
    this.firstCreated = firstCreated;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(final Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}
