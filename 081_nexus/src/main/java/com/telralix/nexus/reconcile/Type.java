package com.telralix.nexus.reconcile;

/**
 * Type of issue identified during reconciliation.
 */
public enum Type
{
  CREATE_PROPERTIES_FILE("Blob metadata (.properties file) is missing"),

  /**
   * blob exists as soft deleted AND there is no reference to the blob in the db
   */
  BLOB_SOFT_DELETED("Unreferenced soft-deleted blob"),

  /**
   * the blob is still referenced by the db, we expect the blob can be restored as-is
   */
  ASSET_REFERENCES_SOFT_DELETED("Database references blob marked as soft-deleted in metadata (.properties file)"),

  /**
   * Scenario to restore db records for an orphaned blob - blob exists without asset record.
   * If we do not have asset in db but we have a blob, we can restore it on the basis that the blob is not soft deleted
   */
  BLOB_RECORD_MISSING("Found blob in storage without a database record"),

  /**
   * Reported only for blobs not marked soft-deleted; missing bytes on a soft-deleted blob go on to
   * the database checks.
   */
  BLOB_MISSED("Blob binary (.bytes file) is missing"),

  BLOB_RECORD_AND_PROPERTIES_MISSING(
      "Only bytes file exists, missing blob metadata (.properties file) and unreferenced by database."),

  BLOB_WITH_ZERO_SIZE("The blob is empty"),

  /**
   * if the blob is still referenced by db, but the sha1 does not match, indicates a possible data corruption, so we
   * should not treat it as a valid restore
   */
  INVALID_STATE_SOFT_DELETED("Database references blob marked as soft-deleted and has a sha1 mismatch"),

  /**
   * Both files are gone while a database record still points at the blob, so only the record can
   * be acted on.
   */
  BLOB_DATA_MISSING("Asset record references blob which is missing both properties and bytes files"),

  NO_PREVIOUS_PLAN("The previous task run did not create any plan records"),
  
  UNABLE_TO_VERIFY("An error occurred attempting to read data"),
  
  /**
   * Paired with Action.NONE by StrategyResult.noAction() when a blob needs nothing.
   */
  NONE("No action required");

  private final String message;

  Type(final String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
