/*
 * Lists the kinds of change sent to IQ Server. The two helpers split them into changes for one
 * component and changes for a whole repository, and every constant falls in exactly one group.
 */
package com.telralix.nexus.clm.internal;

/**
 * The types of change transactions we support sending to IQ.
 */
public enum FirewallTransactionType
{
  ENABLE_REPOSITORY,
  DISABLE_REPOSITORY,
  ENABLE_QUARANTINE,
  DISABLE_QUARANTINE,
  UPDATE_UNQUARANTINED_COMPONENTS,
  EVALUATE_COMPONENT,
  REMOVE_COMPONENT;

  /**
   * Returns false for null, since equals is called on the constants.
   */
  public static boolean isForComponent(final FirewallTransactionType transactionType) {
    return REMOVE_COMPONENT.equals(transactionType)
        || EVALUATE_COMPONENT.equals(transactionType);
  }

  public static boolean isForRepository(final FirewallTransactionType transactionType) {
    return DISABLE_QUARANTINE.equals(transactionType)
        || ENABLE_QUARANTINE.equals(transactionType)
        || UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionType)
        || ENABLE_REPOSITORY.equals(transactionType)
        || DISABLE_REPOSITORY.equals(transactionType);
  }
}
