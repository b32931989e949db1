/*
 * Immutable pair of a status string and a commit hash that implements Status; both values are set
 * once in the constructor and only read back.
 */
package com.telralix.nexus.scm.bitbucket.dto.v1;

import com.telralix.nexus.scm.api.model.Status;

/**
 * {@link Status} implementation with String fields provided as constructor arguments.
 */
public class BitbucketV1Status
    implements Status
{
  private final String status;

  private final String sha;

  public BitbucketV1Status(String status, String sha) {
    this.status = status;
    this.sha = sha;
  }

  public String getStatus() {
    return status;
  }

  public String getSha() {
    return sha;
  }

  @Override
  public String toString() {
    // Formats as "BitbucketStatus [status=..., sha=...]".
    return String.format("BitbucketStatus [status=%s, sha=%s]", status, sha);
  }
}
