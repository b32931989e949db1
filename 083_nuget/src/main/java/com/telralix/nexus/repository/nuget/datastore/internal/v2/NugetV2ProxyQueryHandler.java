package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.QueryCacheKey;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Brings the remote's answer to a V2 query into a V2 proxy's gallery, then lets the gallery answer it: the
 * entries of the remote feed for the same query (a package's versions are asked as FindPackagesById) are stored as
 * package metadata. A query the remote answered with entries goes to it again only after
 * nugetProxy.queryCacheItemMaxAge seconds; when the remote fails, the gallery answers from what it holds.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2ProxyQueryHandler
    extends ComponentSupport
    implements Handler
{
  private static final String PACKAGE_VERSIONS = "/package-versions/";

  private final NugetFeedFetcher feedFetcher;

  private final Map<QueryCacheKey, Long> queried = new ConcurrentHashMap<>();

  @Autowired
  public NugetV2ProxyQueryHandler(final NugetFeedFetcher feedFetcher) {
    this.feedFetcher = checkNotNull(feedFetcher);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Repository repository = context.getRepository();
    URI remote = repository.facet(ProxyFacet.class).getRemoteUrl().resolve(remoteQuery(context));
    QueryCacheKey key = new QueryCacheKey(repository.getName(), remote);
    long maxAge = 1000L * repository.getConfiguration().attributes("nugetProxy")
        .get("queryCacheItemMaxAge", Integer.class, 3600);
    Long last = queried.get(key);
    if (last == null || System.currentTimeMillis() - last > maxAge) {
      try {
        NugetContentFacet content = repository.facet(NugetContentFacet.class);
        if (feedFetcher.cachePackageFeed(repository, remote, false, entry -> content.putV2Metadata(List.of(entry))) > 0) {
          queried.put(key, System.currentTimeMillis());
        }
      }
      catch (IOException | RuntimeException e) {
        log.warn("Remote query {} of {} failed, answering from the cache: {}", remote, repository.getName(),
            e.toString());
      }
    }
    return context.proceed();
  }

  /**
   * The query sent to the remote, relative to its address: a package's entry, its versions' feed, or the
   * operation's feed with the same parameters (paged as the remote is asked).
   */
  private static String remoteQuery(final Context context) {
    Map<String, String> tokens = context.getAttributes().require(TokenMatcher.State.class).getTokens();
    if (tokens.containsKey("version")) {
      return NugetV2ODataUtils.buildPackagesRemoteQuery(tokens.get("id"), tokens.get("version"));
    }
    URI query;
    if (context.getRequest().getPath().startsWith(PACKAGE_VERSIONS)) {
      query = NugetV2ODataUtils.buildQuery("FindPackagesById()", Map.of("id", "'" + tokens.get("id") + "'"));
    }
    else {
      Map<String, String> parameters = NugetV2ODataUtils.asMap(context.getRequest().getParameters());
      String operation = tokens.get("operation");
      query = NugetV2ODataUtils.buildQuery(operation + "()", NugetV2ODataUtils.modifyQueryForRemote(operation,
          parameters, NugetV2ODataUtils.extractQueryParamAsInteger(parameters, "$top"),
          NugetV2ODataUtils.extractQueryParamAsInteger(parameters, "$skip")));
    }
    return StringUtils.removeStart(query.toString(), "/");
  }
}
