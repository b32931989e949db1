package com.telralix.nexus.scm.bitbucket.dto.v2;

import java.util.List;

/**
 * One page of a Bitbucket Cloud (API 2.0) listing; {@code next} is the URL of the next page, null on the last.
 */
public abstract class BitbucketV2PagedResponse<T>
{
  protected List<T> values;

  private String next;

  private int page;

  private int size;

  public List<T> getValues() {
    return values;
  }

  public abstract void setValues(List<T> values);

  public String getNext() {
    return next;
  }

  public void setNext(final String next) {
    this.next = next;
  }

  public int getPage() {
    return page;
  }

  public void setPage(final int page) {
    this.page = page;
  }

  public int getSize() {
    return size;
  }

  public void setSize(final int size) {
    this.size = size;
  }
}
