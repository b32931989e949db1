/*
 * Writes the JSON body for a Bitbucket V1 pull request: title, description, and fromRef and toRef
 * objects that each hold only an "id" built from the branch name with a refs/heads/ prefix.
 */
package com.telralix.nexus.scm.bitbucket.dto.v1;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats a {@link BitbucketV1PullRequest} into required format.
 */
public class BitbucketV1PullRequestSerializer
    extends StdSerializer<BitbucketV1PullRequest>
{
  /**
   * The no-argument constructor lets Jackson create the serializer from an annotation.
   */
  public BitbucketV1PullRequestSerializer() {
    this(BitbucketV1PullRequest.class);
  }

  public BitbucketV1PullRequestSerializer(Class<BitbucketV1PullRequest> t) {
    super(t);
  }

  @Override
  public void serialize(final BitbucketV1PullRequest request, final JsonGenerator gen, final SerializerProvider serializers)
          throws IOException {
    gen.writeStartObject();
    gen.writeStringField("title", request.getTitle());
    gen.writeStringField("description", request.getDescription());

    // Each ref is a one-entry map. For example, a from ref of "feature/x" is written as
    // {"id":"refs/heads/feature/x"}.
    Map<String, Object> fromRef = new LinkedHashMap<>();
    fromRef.put("id", refs(request.getFromRef()));
    Map<String, Object> toRef = new LinkedHashMap<>();
    toRef.put("id", refs(request.getToRef()));

    gen.writeObjectField("fromRef", fromRef);
    gen.writeObjectField("toRef", toRef);

    gen.writeEndObject();
  }

  /**
   * The prefix is added without any check, so the caller must pass a short branch name.
   */
  private String refs(String ref) {
    return "refs/heads/" + ref;
  }
}
