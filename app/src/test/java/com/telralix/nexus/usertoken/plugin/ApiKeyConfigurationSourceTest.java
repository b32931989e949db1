/*
 * Starts one community-edition server for the whole class and checks that an api_key_list
 * configuration applied through PUT /v1/configuration stores a readable key for a user named by
 * realm. The test first sets a cipher password through the migration endpoint. It then has the
 * server's SecretsService encrypt and export the key value, so the payload carries it in encrypted
 * form. Finally it reads the key back through ApiKeyLowLevelService.
 */
package com.telralix.nexus.usertoken.plugin;

import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * API keys applied from an instance configuration (community edition, as the product starts).
 */
class ApiKeyConfigurationSourceTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void anEncryptedKeyIsStoredForTheUserOfItsRealm() throws Exception {
    // The password goes as plain text, and the migration protocol version header is required here
    // as on the configuration endpoint.
    assertEquals(200, server.send(server.request("/service/rest/v1/configuration/cipher").POST(body("migrate-pw"))
        .header("Content-Type", "text/plain").header("X-Nexus-Migration-Protocol-Version", "1")).statusCode());
    SecretsService secrets = server.context().getBean(SecretsService.class);
    // The same exported string is used for both keys in the payload.
    String encrypted = secrets.exportEncrypted(secrets.encrypt("test", "abc:def".toCharArray(), null).getId());

    // The first key names admin in NexusAuthenticatingRealm, and the second has an empty principal
    // collection.
    JsonNode applied = server.json(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1")
        .PUT(body("{\"configurationXOs\":[{\"configurationTypeId\":\"api_key_list\",\"apiKeys\":["
            + "{\"domain\":\"NpmToken\",\"principalCollection\":{\"NexusAuthenticatingRealm\":[\"admin\"]},"
            + "\"apiKey\":\"" + encrypted + "\"},"
            + "{\"domain\":\"NpmToken\",\"principalCollection\":{},\"apiKey\":\"" + encrypted + "\"}]}]}")));

    // For the payload's two keys, one entry is expected in each list.
    assertEquals(1, applied.get("appliedConfigurations").size(), applied.toString());
    assertEquals(1, applied.get("notAppliedConfigurations").size(), applied.toString());
    // get() fails the test if no key exists for admin under the NpmToken domain.
    char[] stored = server.context().getBean(ApiKeyLowLevelService.class)
        .getApiKey("NpmToken", new SimplePrincipalCollection("admin", "NexusAuthenticatingRealm")).get().getApiKey();
    // The stored key is the plain text that was encrypted, not the exported form.
    assertEquals("abc:def", new String(stored));
  }
}
