// Stand-in for the outside scanner library: JSON calls to the policy server as a user ("name:password") or by client certificate (no user).
package com.telralix.insight.brain.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class RestClientFactory
{
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public Client create(final String serverUrl, final String credentials) {
    return new Client(serverUrl.replaceAll("/+$", ""), credentials);
  }

  public static class Client
  {
    private final String serverUrl;

    private final String credentials;

    Client(final String serverUrl, final String credentials) {
      this.serverUrl = serverUrl;
      this.credentials = credentials;
    }

    public <T> T post(final String path, final Object body, final Class<T> type) throws IOException {
      HttpPost post = new HttpPost(serverUrl + path);
      post.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
      if (credentials != null && !credentials.isEmpty()) {
        post.setHeader("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
           CloseableHttpResponse response = client.execute(post)) {
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() >= 400) {
          throw new IOException("Server answered " + response.getStatusLine().getStatusCode() + ": " + text);
        }
        return text.isBlank() ? null : MAPPER.readValue(text, type);
      }
    }
  }
}
