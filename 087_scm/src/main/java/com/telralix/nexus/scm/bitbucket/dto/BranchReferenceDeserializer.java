package com.telralix.nexus.scm.bitbucket.dto;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads a Bitbucket Server (API 1.0) ref: {"displayId", "latestCommit", "repository": {"slug", "public",
 * "links": {"self": [{"href"}]}}}. The repository is given by its browse link when there is one, else by its slug.
 */
public class BranchReferenceDeserializer
    extends StdDeserializer<BranchReference>
{
  public BranchReferenceDeserializer() {
    super(BranchReference.class);
  }

  @Override
  public BranchReference deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
    JsonNode node = p.getCodec().readTree(p);
    JsonNode repository = node.path("repository");
    JsonNode href = repository.path("links").path("self").path(0).path("href");
    String repositoryUrl = href.isMissingNode() ? repository.path("slug").asText(null) : href.asText();
    return new BranchReference(node.path("displayId").asText(null), repositoryUrl, node.path("latestCommit").asText(null),
        !repository.path("public").asBoolean(false));
  }
}
