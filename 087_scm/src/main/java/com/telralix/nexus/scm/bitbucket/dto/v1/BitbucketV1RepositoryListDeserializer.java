/*
 * Turns a JSON array of Bitbucket V1 repository objects into a List of SCMRepository. For each
 * element it picks the http and ssh clone URLs out of links.clone by name and gets namespace and
 * project by parsing the http URL. It sets the private flag as the negation of "public" and uses
 * an empty description when none is given. One element without a required clone URL aborts the
 * whole list.
 */
package com.telralix.nexus.scm.bitbucket.dto.v1;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.collect.Iterators;
import com.telralix.nexus.scm.SourceControlProvider;
import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.api.model.SCMRepository;
import com.telralix.nexus.scm.bitbucket.BitbucketApiClientUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Deserializes a list of {@link com.telralix.nexus.scm.api.model.SCMRepository}s.
 */
public class BitbucketV1RepositoryListDeserializer
    extends JsonDeserializer
{

  /**
   * Shared by all calls; used only to split the http clone URL into namespace and project.
   */
  private final GitApiClientUtils utils = new BitbucketApiClientUtils();

  @Override
  public Object deserialize(
      final JsonParser p,
      final DeserializationContext ctxt) throws IOException, JsonProcessingException
  {
    // Reads the whole payload as a tree; elements() then visits each repository entry in order.
    JsonNode node = p.getCodec().readTree(p);
    List<SCMRepository> repos = new ArrayList<>();
    node.elements().forEachRemaining(jsonNode -> {
      // JsonNode.get returns null for a missing key, so an entry without links or links.clone
      // fails here with a NullPointerException.
      JsonNode links = jsonNode.get("links").get("clone");

      String httpCloneUrl = getCloneUrl(links, "http");
      String sshCloneUrl = getCloneUrl(links, "ssh");

      ProjectUrl projectUrl = utils.createProjectUrl(httpCloneUrl);
      // private is the inverse of the "public" flag
      boolean isPrivate = !jsonNode.get("public").asBoolean();

      // Description is optional; an absent key gives "" rather than null.
      JsonNode descriptionNode = jsonNode.get("description");
      String description = descriptionNode != null ? descriptionNode.asText() : "";

      repos.add(new SCMRepository(SourceControlProvider.BITBUCKET,
          httpCloneUrl, sshCloneUrl, isPrivate, projectUrl.getNamespace(),
          projectUrl.getProject(), description));
    });
    return repos;
  }

  /**
   * Returns the href of the first clone entry whose "name" equals the attribute exactly. For
   * example, for [{"name":"ssh",...},{"name":"http","href":"h"}] and "http", it returns "h". If no
   * entry matches, it throws IllegalStateException.
   */
  private static String getCloneUrl(
      final JsonNode node, final String attribute)
  {
    Iterator<JsonNode> iter = node.elements();
    Optional<JsonNode> cloneUrlNode =
        Iterators.tryFind(iter, cloneNode -> cloneNode.get("name").asText().equals(attribute));
    if (!cloneUrlNode.isPresent()) {
      throw new IllegalStateException("Could not find an " + attribute + " clone url");
    }
    return cloneUrlNode.get().get("href").asText();
  }
}
