/*
 * Rewrites replication paths for a nuget repository. Each url becomes a v3 content path when the
 * repository's "nugetProxy" configuration has nugetVersion "V3", and is returned unchanged
 * otherwise. Urls keep their input order.
 */
package com.telralix.nexus.repository.nuget;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.replication.PullReplicationSupport;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("nuget")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetPullReplicationSupport
    implements PullReplicationSupport
{
  public static final String V3_PATH_FORMAT = "/v3/content/%s/%s/%s.%s.nupkg";

  @Override
  public List<String> translatePaths(Repository repository, List<String> urls) {
    return urls.stream()
        .map(url -> translatePath(repository, url))
        .collect(Collectors.toList());
  }

  /**
   * Expects a leading slash, so after the split segment 1 is the package id and segment 2 is the
   * version. For example, "/Foo/1.0" becomes "/v3/content/Foo/1.0/Foo.1.0.nupkg". A url with fewer
   * segments throws ArrayIndexOutOfBoundsException.
   */
  private String translatePath(final Repository repository, final String url) {
    if (isV3(repository)) {
      String[] splitUrl = url.split("/");
      String packageId = splitUrl[1];
      String version = splitUrl[2];

      return String.format(V3_PATH_FORMAT, packageId, version, packageId, version);
    }

    return url;
  }

  /**
   * The match is exact and case-sensitive, so "v3" or any other value counts as not V3.
   */
  private boolean isV3(final Repository repository) {
    String nugetVersion = (String) repository.getConfiguration()
        .attributes("nugetProxy")
        .get("nugetVersion");

    return "V3".equals(nugetVersion);
  }
}
