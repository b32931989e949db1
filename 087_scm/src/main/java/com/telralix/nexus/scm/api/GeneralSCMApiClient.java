package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.api.model.RateLimitsResponse;
import com.telralix.nexus.scm.api.model.SCMRepository;

import java.io.IOException;
import java.util.List;

public interface GeneralSCMApiClient {

  /**
   * Marks a default branch that could not be found. It differs from
   * GitApiClient.DEFAULT_BRANCH_NOT_DEFINED, which is an empty string, so compare against the
   * constant of the interface in use.
   */
  String UNKNOWN_DEFAULT_BRANCH = "UNKNOWN_DEFAULT_BRANCH";
  /**
   * @return all repositories that are accessible via the URL/Token used to create this client
   * @throws IOException when the URL/Token used for this client are invalid or some other error related to HTTP occurs
   */
  List<SCMRepository> listAllRepositories() throws IOException;

  /**
   * @return all rate limits that are accessible via the URL/Token used to create this client. Returns both
   * normal and graphQL rate limits
   */
  RateLimitsResponse listAllRateLimits() throws IOException;

  /**
   * Same signature as GitApiClient.getClientUtils, so one class can implement both interfaces with
   * a single method.
   */
  GitApiClientUtils getClientUtils();

}
