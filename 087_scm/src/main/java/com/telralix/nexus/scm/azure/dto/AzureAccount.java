/*
 * Mutable holder of an account's id and name, set and read through plain accessors that do no
 * checks; either field stays null until its setter runs.
 */
package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of AzureAccount (the fields kept).
 */
public class AzureAccount
{
  private String accountId;

  private String accountName;

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(final String accountId) {
    this.accountId = accountId;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(final String accountName) {
    this.accountName = accountName;
  }

  @Override
  public String toString() {
    // An unset field prints as the word null.
    return "AzureAccount[accountId=" + accountId + ", accountName=" + accountName + "]";
  }
}
