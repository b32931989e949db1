/*
 * Checks GetTagResponseHandler against a JDK HttpServer on the loopback interface, built fresh on
 * a free port before each test and stopped after it together with the client. The server answers
 * by tag name: release-1 gets 200 with a tag body, broken gets 500 with a message, odd gets 400
 * with a JSON array, and every other name gets 404 with no body.
 */
package com.telralix.nexus.api.repository.v3.impl.rest;

import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.api.repository.v3.Tag;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Gets tags from a small stand-in of the tags API on the loopback interface.
 */
class GetTagResponseHandlerTest
{
  private HttpServer server;

  private final CloseableHttpClient client = HttpClients.createDefault();

  @BeforeEach
  void start() throws IOException {
    // Port 0 lets the system pick a free port, which getAddress reads back later; a backlog of 0
    // uses the default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/service/rest/v1/tags/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/service/rest/v1/tags/".length());
      int status = name.equals("release-1") ? 200 : name.equals("broken") ? 500 : name.equals("odd") ? 400 : 404;
      String body = status == 200
          ? "{\"name\":\"release-1\",\"attributes\":{\"jvm\":\"17\"},\"firstCreated\":\"2024-05-01T10:00:00.000+00:00\"}"
          : status == 500 ? "{\"message\":\"database unavailable\"}" : status == 400 ? "[\"not an object\"]" : "";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer to send no body; 0 would mean a chunked body.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      // Closing the body stream ends the exchange.
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  @AfterEach
  void stop() throws IOException {
    server.stop(0);
    client.close();
  }

  private Optional<Tag> get(final String name) throws IOException {
    return client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/service/rest/v1/tags/" + name),
        new GetTagResponseHandler());
  }

  @Test
  void getsTagOrEmptyWhenUnknown() throws IOException {
    Tag tag = get("release-1").orElseThrow();

    assertEquals("release-1", tag.getName());
    assertEquals("17", tag.getAttributes().get("jvm"));
    assertEquals("2024-05-01T10:00:00.000+00:00", tag.getFirstCreated());
    // Any unknown name gets 404, which the handler is expected to return as an empty Optional
    // rather than throw.
    assertFalse(get("missing").isPresent());
  }

  @Test
  void serverErrorsCarryTheServerMessage() {
    NxrmResponseException e = assertThrows(NxrmResponseException.class, () -> get("broken"));

    assertEquals(500, e.getStatusCode());
    assertEquals(Optional.of("database unavailable"), e.getNxrmMessage());
    // The 400 body is a JSON array, not an object with a message, so the exception is expected to
    // carry no message.
    assertEquals(Optional.empty(), assertThrows(NxrmResponseException.class, () -> get("odd")).getNxrmMessage());
  }
}
