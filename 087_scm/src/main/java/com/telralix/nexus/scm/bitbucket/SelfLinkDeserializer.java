package com.telralix.nexus.scm.bitbucket;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads the "self" link out of a Bitbucket "links" object: {"self": [{"href": "..."}]} (server) or
 * {"self": {"href": "..."}} (cloud). A missing link gives a Link without href.
 */
public class SelfLinkDeserializer
    extends StdDeserializer<Link>
{
  public SelfLinkDeserializer() {
    super(Link.class);
  }

  @Override
  public Link deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
    JsonNode self = p.getCodec().<JsonNode>readTree(p).path("self");
    JsonNode href = (self.isArray() ? self.path(0) : self).path("href");
    Link link = new Link();
    link.setHref(href.isMissingNode() ? null : href.asText());
    return link;
  }
}
