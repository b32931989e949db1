/*
 * Wraps a list of AzureAccount entries together with an int count, through bean getters and
 * setters, and prints both through toString.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class AzureAccountsResponse
{
  /**
   * Primitive int, so it reads 0 until set; nothing here ties it to the size of the list.
   */
  private int count;

  private List<AzureAccount> value;

  public int getCount()
  {
    return count;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public List<AzureAccount> getValue() {
    return value;
  }

  public void setValue(final List<AzureAccount> value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", AzureAccountsResponse.class.getSimpleName() + "[", "]")
        .add("count=" + count)
        .add("value=" + value)
        .toString();
  }
}
