package com.telralix.nexus.scm.bitbucket.dto.v1;

/**
 * Contract to be implemented by all Bitbucket V1 paged-result responses.
 */
public interface BitbucketV1PagedResponse
{
  /**
   * Paging values exactly as a Bitbucket V1 paged response reports them. No paging logic lives
   * here.
   */
  int getSize();

  int getLimit();

  int getStart();

  int getNextPageStart();

  String getFilter();
}
