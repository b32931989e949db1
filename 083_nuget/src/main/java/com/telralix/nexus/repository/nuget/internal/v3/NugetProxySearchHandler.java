/*
 * Answers NuGet V3 search requests for a proxy repository in one of two ways. handle checks the
 * replication attribute preemptivePullEnabled. Only an explicit true searches the local store
 * through NugetV3SearchFacet and shapes the result with the hosted response processor; false or an
 * unset value forwards the request over HTTP to the remote. A successful remote reply is parsed
 * into a SearchResponse, its registration URLs are rewritten against the ServiceIndex held in the
 * context attributes, and it is serialized again, while any other reply is passed through byte for
 * byte.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles search requests to proxy repositories, can be local or remote, decided by {@code preemptivePullEnabled}
 * repository flag. Local search results are processed the same way as hosted search results; remote search results
 * get their registration URLs rewritten.
 */
@Component
@Scope("prototype")
public class NugetProxySearchHandler extends ComponentSupport implements Handler {

  private final ObjectMapper objectMapper;

  /**
   * Splits a registration URL such as {@code /some/path/package/version.json}
   * into the base URL ({@code /some/path}), the package and the json file name.
   */
  private static final Pattern REGISTRATION_URL_PATTERN = Pattern.compile("(.+)/(.+)/(.+\\.json)");

  @Autowired
  public NugetProxySearchHandler(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @Override
  @Nonnull
  public Response handle(@Nonnull Context context) throws Exception {

    Repository repository = context.getRepository();
    Boolean preemptivePullEnabled = repository.getConfiguration().attributes("replication").get("preemptivePullEnabled", Boolean.class);

    // Boolean.TRUE.equals treats a missing attribute (null) like false, so a repository without
    // the flag sends its searches to the remote.
    if (Boolean.TRUE.equals(preemptivePullEnabled)) {
      log.debug("Repository {} has preemptivePullEnabled=true, querying local search", repository.getName());
      return handleLocalSearch(context);
    }

    log.debug("Repository {} has preemptivePullEnabled={}, proxying search to remote", repository.getName(), preemptivePullEnabled);
    return handleRemoteSearch(context);
  }

  private Response handleLocalSearch(final Context context) throws Exception {
    Repository repository = context.getRepository();
    NugetV3SearchParam nugetV3SearchParam = NugetV3SearchParam.build(context.getRequest().getParameters());

    NugetV3SearchResult searchResult = repository.facet(NugetV3SearchFacet.class).search(nugetV3SearchParam);
    log.debug("NuGet V3 search on proxy repository {}, returning {} results from local cache", repository.getName(), searchResult.getTotalCount());

    // Local results are shaped by the same processor as hosted results, given this repository's
    // URL, the hits and the total count, so both kinds of repository produce one JSON layout.
    SearchResponse searchResponse = NugetV3HostedSearchResponseProcessor.process(repository.getUrl(), searchResult.getResults(), searchResult.getTotalCount());

    final Response.Builder builder = new Response.Builder().status(Status.success(HttpStatus.OK));
    String searchResponseAsJson = objectMapper.writeValueAsString(searchResponse);
    builder.payload(new StringPayload(searchResponseAsJson, "application/json"));

    return builder.build();
  }

  private Response handleRemoteSearch(final Context context) throws Exception {
    HttpClient client = context.getRepository().facet(HttpClientFacet.class).getHttpClient();
    // The remote call is a plain GET. Its status code and reason phrase are copied into this
    // response, and only 200 counts as success, so a remote 204, for example, is returned as a
    // failed status that keeps code 204.
    HttpResponse response = client.execute(new HttpGet(getRemoteSearchUri(context)));
    StatusLine status = response.getStatusLine();
    boolean successfulResponse = status.getStatusCode() == HttpStatus.OK;

    Response.Builder builder = new Response.Builder()
        .status(new Status(successfulResponse, status.getStatusCode(), status.getReasonPhrase()));

    // With no entity, no payload is set, whatever the status; otherwise a success body is
    // rewritten and any other body is copied raw.
    if (response.getEntity() != null) {
      builder.payload(successfulResponse ? createPayload(response, context) : getPayload(response));
    }

    return builder.build();
  }

  /**
   * Copies the whole remote body into memory. The remote content type is carried over when the
   * remote sent one and is left null otherwise.
   */
  private Payload getPayload(final HttpResponse response) throws IOException {
    return new BytesPayload(
        ByteStreams.toByteArray(response.getEntity().getContent()),
        response.getEntity().getContentType() != null ? response.getEntity().getContentType().getValue() : null
    );
  }

  /**
   * Needs a ServiceIndex in the context attributes, and uses the remote Content-Type header as the
   * content type of the rewritten payload.
   */
  private Payload createPayload(final HttpResponse response, final Context context) throws IOException {
    return new StringPayload(
        objectMapper.writeValueAsString(rewriteRegistrationUrls(context.getRepository(), response.getEntity(), context.getAttributes().require(ServiceIndex.class))),
        response.getEntity().getContentType().getValue());
  }

  /**
   * Builds the URI of the called URL on the remote.
   */
  private URI getRemoteSearchUri(Context context) {
    // A URISyntaxException is logged with the request path and rethrown unchecked, so a bad remote
    // URL fails the request instead of producing a response.
    try {
      return NugetV3ProxyUtil.buildRemoteUri(context);
    }
    catch (URISyntaxException e) {
      log.error("Invalid search remote URL matched for NXRM path '{}'", context.getRequest().getPath(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Rewrites registration URLs from the remote response so that they point at this repository's
   * RegistrationsBaseUrl services. URLs that don't match a known RegistrationsBaseUrl are left unchanged.
   */
  private SearchResponse rewriteRegistrationUrls(final Repository repository, final HttpEntity responseEntity, final ServiceIndex serviceIndex) throws IOException {
    // The whole remote body is parsed, then each hit is changed in place: its registration URL and
    // the id of each listed version both go through rewriteRegistrationUrl.
    SearchResponse searchResponse = objectMapper.readValue(responseEntity.getContent(), SearchResponse.class);
    searchResponse.getData().forEach(searchHit -> {
      searchHit.setRegistration(rewriteRegistrationUrl(repository, searchHit.getRegistration(), serviceIndex));
      searchHit.getVersions().forEach(version -> version.setId(rewriteRegistrationUrl(repository, version.getId(), serviceIndex)));
    });
    return searchResponse;
  }

  @Nullable
  private String rewriteRegistrationUrl(final Repository repository, @Nullable final String remoteUrl, final ServiceIndex serviceIndex) {
    // Null or blank input, including an empty string, comes back as null.
    if (StringUtils.isBlank(remoteUrl)) {
      return null;
    }

    // The greedy first group of REGISTRATION_URL_PATTERN makes the split fall on the last two
    // slashes, so /v3/registration/foo/1.0.0.json gives base /v3/registration, package foo and
    // file 1.0.0.json. The base must exactly equal the remote URL of a RegistrationsBaseUrl
    // resource, and the first such resource's id, joined with the package and the file, becomes
    // the new URL.
    Matcher matcher = REGISTRATION_URL_PATTERN.matcher(remoteUrl);
    if (matcher.find()) {
      Optional<ServiceResource> registrationService =
          serviceIndex.getResourcesByName("RegistrationsBaseUrl").stream()
              .filter(r -> matcher.group(1).equals(r.getRemoteUrl()))
              .findFirst();
      if (registrationService.isPresent()) {
        return NugetV3ProxyUtil.joinPath(registrationService.get().getId(), matcher.group(2), matcher.group(3));
      }
    }
    // When no resource matches, or the URL does not fit the pattern, the remote URL is returned
    // unchanged.
    log.debug("Unable to rewrite registration URL for: {} on repository: {}. No service found for registration URL: {}", remoteUrl, repository.getName(), remoteUrl);
    return remoteUrl;
  }
}
