package com.telralix.nexus.scm.bitbucket.dto.v2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.telralix.nexus.scm.bitbucket.dto.BranchReference;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Deserializes the content of a "branch reference" object as expected by BitBucket API V2.
 */
public class BitbucketV2BranchReferenceDeserializer
    extends StdDeserializer<BranchReference>
{
  public BitbucketV2BranchReferenceDeserializer() {
    super(BranchReference.class);
  }

  /**
   * Reads a branch reference shaped like:
   * <pre>
   *   {
   *     "branch": {
   *       "name": "???"
   *     },
   *     "commit": {
   *       "hash": "???"
   *     },
   *     "repository": {
   *       "name": "???",
   *       "links": {
   *         "html": {
   *           "href": "???"
   *         }
   *       }
   *     }
   *   }
   * </pre>
   */
  @Override
  public BranchReference deserialize(
      final JsonParser p,
      final DeserializationContext ctxt)
      throws IOException, JsonProcessingException
  {
    JsonNode node = p.getCodec().readTree(p);

    // "branch" and "repository" are required. If either is absent, get returns null and the
    // chained call throws NullPointerException.
    String displayId = node.get("branch").get("name").asText();
    // A "commit" given as a plain string is used directly. An object node gives empty text, so the
    // hash fallback below applies.
    String latestCommit = node.path("commit").asText();
    if (StringUtils.isBlank(latestCommit)) { // fall back to the "hash" inside the "commit" node
      latestCommit = node.path("commit").path("hash").asText(); // missing node yields an empty string
    }

    JsonNode repository = node.get("repository");
    // repository name, replaced by the HTML link when one is present
    String repositoryUrl = repository.get("name").asText();

    JsonNode linksNode = repository.get("links");
    if (linksNode != null) {
      JsonNode htmlNode = linksNode.get("html");
      if (htmlNode != null) {
        JsonNode hrefNode = htmlNode.get("href");
        if (hrefNode != null) {
          repositoryUrl = hrefNode.asText();
          if (repositoryUrl.endsWith(".git")) {
            repositoryUrl = repositoryUrl.substring(0, repositoryUrl.length() - ".git".length());
          }
        }
      }
    }

    // The final flag is always true for references read here.
    return new BranchReference(displayId, repositoryUrl, latestCommit, true);
  }
}
