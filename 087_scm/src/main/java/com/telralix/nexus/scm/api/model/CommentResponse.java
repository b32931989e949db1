package com.telralix.nexus.scm.api.model;

/**
 * Response from pull request commenting through a Source Control Management System
 */
public interface CommentResponse {
  /**
   * @return Id of the pull request comment created on SCM server  
   */
  Long getId();

  /**
   * Id and version are boxed types, so either one can be null.
   */
  void setId(final Long id);

  /**
   * Get version of the pull request result comment
   * 
   * @return Version of the pull request result comment
   */
  Integer getVersion();

  void setVersion(final Integer version);
}
