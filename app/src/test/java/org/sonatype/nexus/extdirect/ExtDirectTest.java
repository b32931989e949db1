/*
 * Starts one community-edition server for the class and sends ExtDirect calls to
 * /service/extdirect, in batches and one at a time, as the admin user or without credentials.
 * Answers come back as an array for a batch and as a single object for a single call. Each answer
 * carries its call's tid and either a result or an exception message. The last test fetches UI
 * plugin style sheets from /static/rapture.
 */
package org.sonatype.nexus.extdirect;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The UI's entry of the started server: ExtDirect calls of the plugins' direct actions, the UI state and the UI
 * plugins' style sheets.
 */
class ExtDirectTest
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

  /**
   * Posts one call object or a batch array. json asserts 200, so failures of single calls are read
   * from the answer body, not from the HTTP status.
   */
  private static JsonNode call(final boolean anonymous, final String calls) throws Exception {
    var request = server.request("/service/extdirect").header("Content-Type", "application/json")
        .POST(TestServer.body(calls));
    if (anonymous) {
      // "None" replaces the admin Basic credentials, so the call carries no user.
      request.setHeader("Authorization", "None");
    }
    return server.json(request);
  }

  @Test
  void callsTheDirectActionsInOneBatch() throws Exception {
    // Five calls in one batch, with answers in the same order: reading health check status, an
    // update, a migration progress read, the UI state, and an unknown action.
    JsonNode answers = call(false, "[{\"action\":\"healthcheck_Status\",\"method\":\"read\",\"data\":null,\"tid\":1},"
        + "{\"action\":\"healthcheck_Status\",\"method\":\"update\",\"data\":[false,\"maven-central\",true],\"tid\":2},"
        + "{\"action\":\"migration_Progress\",\"method\":\"read\",\"data\":[\"SYNC\"],\"tid\":3},"
        + "{\"action\":\"rapture_State\",\"method\":\"get\",\"tid\":4},"
        + "{\"action\":\"nothing_Here\",\"method\":\"read\",\"tid\":5}]");
    assertEquals("rpc", answers.get(0).get("type").asText(), answers.toString());
    assertTrue(answers.get(0).get("result").isArray());
    assertEquals(2, answers.get(1).get("tid").asInt());
    // The update is refused, with an error message in the answer, until the end user licence
    // agreement is accepted.
    assertTrue(answers.get(1).get("message").asText().startsWith("The End User License Agreement must be accepted"));
    // no plan before the migration is configured
    assertEquals("exception", answers.get(2).get("type").asText());
    assertFalse(answers.get(3).get("result").get("clustering").get("isClustered").asBoolean());
    // An unknown action answers with a message naming it, while the other calls in the batch still
    // get their answers.
    assertEquals("No action nothing_Here", answers.get(4).get("message").asText());
  }

  @Test
  void refusesAnonymousCallsOfProtectedMethods() throws Exception {
    // A single call object gets a single answer object, so type and tid are read without an index.
    JsonNode answer = call(true, "{\"action\":\"healthcheck_Status\",\"method\":\"read\",\"data\":[],\"tid\":7}");
    assertEquals("exception", answer.get("type").asText());
    // The failed call keeps its tid, which lets the UI match the exception to its call.
    assertEquals(7, answer.get("tid").asInt());
    // the UI state asks for no permission
    assertEquals("rpc", call(true, "{\"action\":\"rapture_State\",\"method\":\"get\",\"tid\":8}").get("type").asText());
  }

  @Test
  void servesTheStyleSheetsOfUiPlugins() throws Exception {
    HttpResponse<String> css = server.send(server.request("/static/rapture/nexus-proximanova-plugin.css"));
    assertEquals(200, css.statusCode());
    // The style sheet is served with a text/css content type, not only with status 200.
    assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(""));
    // this plugin declares no style sheet
    assertEquals(404, server.send(server.request("/static/rapture/nexus-repository-nuget.css")).statusCode());
  }
}
