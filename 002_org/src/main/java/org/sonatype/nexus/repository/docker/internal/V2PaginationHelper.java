package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.HttpHeaders;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * common helper for tags/repositories paginated responses
 */
public abstract class V2PaginationHelper
    extends ComponentSupport
{
  final static ObjectMapper mapper = new ObjectMapper();

  public V2PaginationHelper() {
    // empty constructor
  }

  /**
   * Merges the entries of all responses, applies the 'last' and 'n' query parameters, and sets a
   * Link header for the next page.
   */
  public Response handle(final Context context, final List<Response> responses) {

    // Entries come back de-duplicated and sorted, which the 'last' comparisons below rely on. A
    // response that fails to parse adds no entries.
    List<String> entries = processResponses(responses);

    String link = null;
    if (!entries.isEmpty()) {
      // Handle 'last' parameter for pagination
      final String last = context.getRequest().getParameters().get("last");
      if (last != null) {
        // Comparison is lexicographic. For [a, b, c]: last=b gives [c], last=c or later gives [],
        // and last before a leaves the list unchanged.
        if (last.compareTo(entries.get(entries.size() - 1)) >= 0) {
          // if the 'last' parameter is at or after the end of the list, return an empty list
          entries.clear();
        }
        else if (last.compareTo(entries.get(0)) >= 0) {
          // if the 'last' parameter is not before the first one in the list, remove it and all entries before it
          final int indexOfFirst = getIndexOfFirstEntryGreaterThanLast(entries, last);
          if (indexOfFirst > 0) {
            // only need to alter the list if the 'last' parameter is not the first entry in the list
            entries = entries.subList(indexOfFirst, entries.size());
          }
        }
      }
      
      // Handle 'n' parameter for limiting results
      int n = -1;
      try {
        // An absent 'n' makes parseInt throw NumberFormatException too. So a missing, non-numeric
        // or non-positive n means no limit.
        n = Integer.parseInt(context.getRequest().getParameters().get("n"));
      }
      catch (NumberFormatException e) {
        log.debug("Could not parse number of entries parameter 'n' as an int", e);
      }
      // A next link is only built when the list is cut. For example, n=2 on [a, b, c] gives [a, b]
      // and a link ending "?n=2&last=b".
      if (n > 0 && n < entries.size()) {
        entries = entries.subList(0, n);

        // Calculate next page link if there are more results
        try {
          final String path = this.getRequestPath(context);
          final URI uri = new URI(BaseUrlHolder.get())
              .resolve(path + "?n=" + n + "&last="
                  + UrlEscapers.urlFormParameterEscaper().escape(entries.get(entries.size() - 1)));
          link = "<" + uri.toASCIIString() + ">; rel=\"next\"";
        }
        catch (URISyntaxException | IllegalArgumentException e) {
          log.warn("Failed to calculate Link header", e);
        }
      }
      
      // If no next link was built, the first Link header from the upstream responses is reused.
      if (link == null) {
        // reuse the first link header found across the responses
        link = responses.stream()
            .map(r -> r.getHeaders().get(HttpHeaders.LINK))
            .filter(Objects::nonNull)
            .distinct()
            .findFirst()
            .orElse(null);
      }
    }

    // An empty result never carries a Link header.
    Response response = createResponse(context, entries);

    if (link != null) {
      response.getHeaders().set(HttpHeaders.LINK, link);
    }

    return response;
  }

  private Response createResponse(final Context context, final List<String> entries) {
    try {
      return HttpResponses.ok(
          new StringPayload(
              mapper.writeValueAsString(asResult(context, entries)),
              "application/json"));
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static int getIndexOfFirstEntryGreaterThanLast(final List<String> entries, final String last) {
    // Stays -1 when no entry sorts after last.
    int indexOfFirst = -1;
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).compareTo(last) > 0) {
        indexOfFirst = i;
        break;
      }
    }
    return indexOfFirst;
  }

  private List<String> processResponses(final List<Response> responses) {
    return responses.stream()
        .flatMap(r ->
        {
          try {
            return fromResponse(r).stream();
          }
          catch (IOException e) {
            log.warn("Failed to process response", e);
            return Stream.empty();
          }
        })
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * Determine the request path to use for building pagination links.
   * For path-based routing, this extracts the path from the dockerLocation attribute.
   * For standard routing, this returns the request path as-is.
   */
  private String getRequestPath(final Context context) {
    // check if this is path-based routing (docker-path-provided-repo attribute present)
    if (context.getRequest().getAttributes().contains("docker-path-provided-repo")) {
      // for path-based routing, extract just the path from the dockerLocation attribute
      // dockerLocation contains the full URL like "http://host/docker-local-fixed/v2/..."
      String dockerLocation = context.getRequest().getAttributes().get("dockerLocation", String.class);
      log.debug("Path-based routing detected. dockerLocation: {}", dockerLocation);
      if (dockerLocation != null) {
        try {
          final URI dockerUri = new URI(dockerLocation);
          final String path = dockerUri.getPath();
          log.debug("Extracted path from dockerLocation: {}", path);
          return path;
        }
        catch (URISyntaxException e) {
          log.warn("Failed to parse dockerLocation URI: {}", dockerLocation, e);
        }
      }
      else {
        log.warn("docker-path-provided-repo attribute present but dockerLocation is null");
      }
    }

    // for standard routing or fallback, check if path starts with /v2 and reconstruct repository path
    final String path = context.getRequest().getPath();
    // For example, "/v2/foo/tags/list" in repository "hosted" becomes
    // "/repository/hosted/v2/foo/tags/list". If the path already starts with the repository name,
    // the fallback below is used.
    if (path.startsWith("/v2/")) {
      // This is a repository-specific URL, reconstruct it as /repository/{name}/v2/...
      final String repositoryName = context.getRepository().getName();
      final String afterV2 = path.substring(4); // Remove "/v2/"
      if (!afterV2.startsWith(repositoryName + "/")) {
        final String reconstructedPath = "/repository/" + repositoryName + path;
        log.debug("Reconstructed repository URL path. Original: {}, Reconstructed: {}", path, reconstructedPath);
        return reconstructedPath;
      }
    }

    // fallback: extract from /v2 in path
    final int v2Index = path.indexOf("/v2");
    // For example, "/repository/x/v2/foo" becomes "/v2/foo". A path without "/v2" is returned as
    // is.
    final String extractedPath = v2Index >= 0 ? path.substring(v2Index) : path;
    log.debug("Standard routing. Original path: {}, Extracted path: {}", path, extractedPath);
    return extractedPath;
  }

  protected ObjectMapper getMapper() {
    return mapper;
  }

  /**
   * If this throws IOException, that response is skipped rather than failing the whole request.
   */
  protected abstract List<String> fromResponse(Response response) throws IOException;

  protected abstract Object asResult(Context context, List<String> entries);
}
