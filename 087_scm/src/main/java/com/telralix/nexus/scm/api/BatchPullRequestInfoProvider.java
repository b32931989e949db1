package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.api.model.PullRequestLifecycleInfo;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for those that support batch fetching of pull request data
 */
public interface BatchPullRequestInfoProvider
    extends PullRequestInfoProvider
{
  /**
   * Fetch the lifecycle information of several pull requests at once
   *
   * @return Map of pull request number to lifecycle info
   */
  Map<Integer, PullRequestLifecycleInfo> getPullRequestLifecycleInfoByIds(String owner,
                                                                          String repository,
                                                                          int... pullRequestNumbers)
          throws IOException, NoSuchPullRequestException;

  /**
   * Adapts the single lookup onto the batch call, so a batch provider only has to implement
   * getPullRequestLifecycleInfoByIds.
   */
  @Override
  default PullRequestLifecycleInfo getPullRequestLifecycleInfoById(String owner, String repository, int pullRequestNumber)
          throws IOException, NoSuchPullRequestException {
    // The varargs parameter accepts one number here, so the batch call runs with a one-element
    // array.
    Map<Integer, PullRequestLifecycleInfo> results = getPullRequestLifecycleInfoByIds(owner, repository, pullRequestNumber);

    // The int is autoboxed to match the map's Integer keys. A missing key and a null value are
    // handled the same way.
    PullRequestLifecycleInfo info = results.get(pullRequestNumber);
    // A batch result that leaves out the requested number becomes a checked exception, never a
    // null return.
    if (info == null) {
      throw new NoSuchPullRequestException(owner, repository, pullRequestNumber);
    }
    return info;
  }

}
