/*
 * Describes one firewall action as a type plus, for component actions, a path. The static
 * factories reject a type from the wrong category, so component transactions carry a path and
 * repository transactions leave it null.
 */
package com.telralix.nexus.clm.internal;

public class FirewallTransaction {
  private FirewallTransactionType type;
  private String path;

  public FirewallTransactionType getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  public static FirewallTransaction newComponentTransaction(final String path, final FirewallTransactionType type) {
    if (!FirewallTransactionType.isForComponent(type)) {
      throw new IllegalArgumentException(type + " is not a valid component transaction.");
    }

    FirewallTransaction transaction = newTransaction(type);
    transaction.path = path;
    return transaction;
  }

  public static FirewallTransaction newRepositoryTransaction(final FirewallTransactionType type) {
    if (!FirewallTransactionType.isForRepository(type)) {
      throw new IllegalArgumentException(type + " is not a valid repository transaction.");
    }

    return newTransaction(type);
  }

  private static FirewallTransaction newTransaction(final FirewallTransactionType type) {
    FirewallTransaction transaction = new FirewallTransaction();
    transaction.type = type;
    return transaction;
  }

  @Override
  public String toString() {
    // A component transaction with path "a/b.jar" prints as the type, a space and "a/b.jar"; a
    // repository transaction prints the type alone.
    return type + (path != null ? " " + path : "");
  }
}
