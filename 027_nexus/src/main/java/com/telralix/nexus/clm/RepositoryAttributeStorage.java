package com.telralix.nexus.clm;

import javax.annotation.Nullable;

/**
 * Provides access to the IQ server specific properties associated to a Nexus repository.
 */
@SuppressWarnings("unused")
public interface RepositoryAttributeStorage {
  //=======================================================================================
  //          Audit
  //=======================================================================================

  /**
   * Returns true if the audit flag is enabled on the repository that hasn't been audited
   * properly yet.
   *
   * @param repositoryName the repository name
   * @return true if audit is enabled and not yet successfully performed.
   */
  boolean isAuditEnabled(String repositoryName);

  /**
   * Returns true if the audit flag is enabled on the repository that hasn't been audited
   * properly yet. The {@code requestChange} parameter is a hint to support cases where the component metadata
   * can indicate that the audit flag has been set. If {@code requestChange} matches the state audit flag,
   * we can assume we already have the correct value in storage.
   *
   * @param repositoryName the repository name
   * @param requestChange a cached/intended flag value.
   * @return true if audit is enabled and not yet successfully performed.
   */
  boolean isAuditEnabled(String repositoryName, boolean requestChange);

  /**
   * Changes the repository audit flag. This is mostly called in the context of "event" from the REST layer.
   * When enabling the audit flag will be 'true', the audit timestamp will be also cleared in order
   * to force a potentially new audit to be performed.
   *
   * @param repositoryName the repository name.
   * @param isAuditEnabled the audit flag.
   */
  void setAuditEnabled(String repositoryName, boolean isAuditEnabled);

  /**
   * Returns the time, in milliseconds since the epoch, when an audit was performed
   * on the repository.
   *
   * @param repositoryName the repository name.
   * @return the time, in milliseconds since the epoch, or null if no audit was performed.
   */
  @Nullable
  Long getAuditTimestamp(String repositoryName);

  /**
   * Clears all the audit timestamps on the repository.
   * Performs this task in order to force a new audit to be triggered.
   *
   * @param repositoryName the repository name.
   */
  void clearAuditTimestamp(String repositoryName);


  //=======================================================================================
  //          Quarantine
  //=======================================================================================

  /**
   * Returns the value of the `quarantined` flag. 
   * This method ignores the 'lastUpdateTimestamp' in order to return the 
   * actual value in the storage. 
   * 
   * @param repositoryName the repository name.
   * @return true if quarantined, false otherwise
   */
  boolean isQuarantineEnabled(String repositoryName);

  /**
   * Returns the time, in milliseconds since the epoch, when a quarantine mode flag was
   * enabled on a repository. It will return null if quarantine mode is disabled.
   *
   * @param repositoryName the repository name.
   * @return the time, in milliseconds since the epoch, when quarantine was set to true
   */
  @Nullable
  Long getQuarantineEnabledTime(String repositoryName);

  /**
   * Changes the value of the `quarantined` flag. 
   * This method ignores the 'lastUpdateTimestamp' value and tries to set the value 
   * anyway. 
   * 
   * @param repositoryName the repository name.
   */
  void setQuarantineEnabled(String repositoryName, boolean quarantined);

  /**
   * Forces the value of the `quarantined` flag and the last updated timestamp to
   * potentially overwrite an existing value. If the `expectedLUT` value change before
   * the update call, the flag will not be updated.
   *
   * @param repositoryName the repository name.
   */
  void forceSetQuarantineEnabled(String repositoryName, boolean quarantined, long expectedLUT);

  /**
   * Returns the timestamp (in milliseconds since epoch) when the last call to
   * either {@link #forceSetQuarantineEnabled(String, boolean, long)} or {@link #setQuarantineLastUpdateTimestamp(String, long)}
   * was made.
   *
   * @param repositoryName the repository name.
   * @return the last modification time or null if a modification hasn't been done.
   */
  @Nullable
  Long getQuarantineLastUpdateTimestamp(String repositoryName);


  /**
   * Changes the "last update timestamp"
   *
   * @param repositoryName the repository name.
   * @param timestamp the last updated timestamp.
   * @see #getQuarantineLastUpdateTimestamp(String)
   */
  void setQuarantineLastUpdateTimestamp(String repositoryName, long timestamp);


  //=======================================================================================
  //          Repository Error Management
  //=======================================================================================

  /**
   * Returns the last error caught (if any) from the server configuration phase. If no error
   * flag reported the function should return null.
   *
   * @param repositoryName the repository name.
   * @return the last reported error.
   */
  @Nullable
  String getLastServerError(String repositoryName);

  /**
   * Stores the specified message as the last error caught processing the specified repository.
   *
   * @param repositoryName the repository name.
   * @param lastError the last error occurred, or null to clear.
   */
  void setLastServerError(String repositoryName, @Nullable String lastError);

  /**
   * Clears the last reported error.
   * @param repositoryName the repository name.
   */
  void clearLastServerError(String repositoryName);

  /**
   * Clears the full set of server related attributes for the specified repository.
   * @param repositoryName the repository name.
   */
  void clearAttributes(String repositoryName);

  /**
   * Returns true if any errors have been reported in the recent past.
   * @return true if any errors have been reported in the recent past
   */
  boolean hasErrors();

}
