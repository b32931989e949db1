/*
 * Lists the actions a reconcile step can take. Each one holds a fixed human-readable message that
 * getMessage returns, and NONE carries the placeholder n/a.
 */
package com.telralix.nexus.reconcile;

public enum Action
{
  NOTIFY("Notify"),

  RECREATE_BLOB_PROPERTIES("Recreate blob metadata (.properties file) from database record"),

  RECREATE_RECORDS("Recreate database records from blob metadata (.properties file)"),

  DELETE_RECORDS("Remove database records"),

  RESTORE_SOFT_DELETE("Remove soft-deleted marker from blob metadata (.properties file)"),

  REMOVE_SOFT_DELETE("Remove soft-delete"),

  NONE("n/a");

  private final String message;

  Action(final String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
