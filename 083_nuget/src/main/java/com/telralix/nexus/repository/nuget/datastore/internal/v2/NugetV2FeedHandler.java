/*
 * Dispatches a V2 feed request to the gallery facet by route tokens and path, and the first match
 * wins. A version token means a single entry, the versions prefix a JSON list, a $count suffix a
 * plain-text count, and anything else an XML feed page.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import java.util.Map;
import java.util.Optional;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Answers the V2 feed requests from the repository's gallery: an operation's feed, its count ("/$count"), one
 * package's entry ("Packages(Id=...,Version=...)"), or a package's versions ("/package-versions/{id}", JSON).
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2FeedHandler
    extends AbstractNugetHandler
{
  private static final String PACKAGE_VERSIONS = "/package-versions/";

  @Override
  protected Response doHandle(final Context context) throws Exception {
    NugetV2LocalGalleryFacet gallery = context.getRepository().facet(NugetV2LocalGalleryFacet.class);
    Map<String, String> tokens = context.getAttributes().require(TokenMatcher.State.class).getTokens();
    String path = context.getRequest().getPath();
    // Base address the gallery uses to build entry and next-page links.
    String base = getRepositoryBase(context);
    // Checked before the path so an entry route is never read as a feed; for example, Id 'x' and
    // Version '1.0' with no stored match yields a 404 naming both.
    if (tokens.containsKey("version")) {
      Optional<String> entry = gallery.entry(base, tokens.get("id"), tokens.get("version"));
      return entry.isPresent() ? xmlPayload(HttpStatus.OK, entry.get()) : xmlErrorMessage(HttpStatus.NOT_FOUND,
          String.format("No such package: id=%s, version=%s", tokens.get("id"), tokens.get("version")));
    }
    if (path.startsWith(PACKAGE_VERSIONS)) {
      return HttpResponses.ok(new StringPayload(NugetV2ODataUtils.asJson(gallery.versions(tokens.get("id"))),
          "application/json"));
    }
    // Passed raw; the gallery applies its own defaults, so count and feed filter the same way.
    Map<String, String> query = NugetV2ODataUtils.asMap(context.getRequest().getParameters());
    String operation = tokens.get("operation");
    // The count covers every match and ignores $skip and $top paging.
    if (path.endsWith("/$count")) {
      return HttpResponses.ok(new StringPayload(Integer.toString(gallery.count(operation, query)), "text/plain"));
    }
    return xmlPayload(HttpStatus.OK, gallery.feed(base, operation, query));
  }
}
