package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

/**
 * Makes a repository's registry config.json: crates are downloaded from "dl" (cargo appends
 * "/{crate}/{version}/download") and the web API (publish, yank) is at "api".
 */
@Component
@Singleton
public class JsonPayloadFactory
{
  private final ObjectMapper mapper = new ObjectMapper();

  public Payload createConfig(final String repoUrl) throws IOException {
    return config(repoUrl, false);
  }

  /**
   * As {@link #createConfig(String)}, telling cargo to send its token with every request.
   */
  public Payload createConfigWithAuthRequired(final String repoUrl) throws IOException {
    return config(repoUrl, true);
  }

  private Payload config(final String repoUrl, final boolean authRequired) throws IOException {
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("dl", repoUrl + "/crates");
    config.put("api", repoUrl);
    if (authRequired) {
      config.put("auth-required", true);
    }
    return new StringPayload(mapper.writeValueAsString(config), "application/json");
  }
}
